/*
 * Builds the export stream lazily. Each row from exportRows is yielded with its stored fingerprint
 * history as ancestors, while the metadata editor receives that history extended by the row's
 * current fingerprint. Keys left in remaining afterwards are yielded as null-valued rows. All puts
 * happen only as the sequence is iterated.
 */
package com.syvarix.pusula.transfer

import android.content.SharedPreferences
import android.database.Cursor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Dışa aktarılacak satırları üretir; her satırın parmak izi geçmişini meta veriye yazar ve artık
 * bulunmayan kayıtlar için değeri boş satırlar ekler.
 */
fun LocalTransfer.exportInput(
        scopes: Set<String>,
        warnings: MutableList<String>,
        cursors: MutableList<Cursor>,
        remaining: MutableSet<String>,
        metadata: SharedPreferences.Editor
): Sequence<TransferRow> = sequence {
    exportRows(scopes, warnings, cursors).forEach { row ->
        val key = key(row.channel, row.id)
        val history = history(key)
        // Removing the key marks the record as still present, so only keys that exportRows never
        // produced reach the second loop.
        remaining.remove(key)
        // Appending and then calling distinct keeps the first occurrence, so a repeated
        // fingerprint keeps its earlier position; takeLast(256) then drops the oldest entries.
        metadata.putString(
                key,
                (history + TransferProtocol.fingerprint(row.value))
                        .distinct()
                        .takeLast(256)
                        .let { peers ->
                            JsonArray(peers.map(::JsonPrimitive)).toString()
                        }
        )
        // Ancestors hold the history as it was before this export, without the fingerprint just
        // written.
        yield(row.copy(ancestors = history))
    }
    remaining.forEach { key ->
        val history = history(key)
        val row = TransferRow(
                channel = key.substringBefore('/'),
                id = key.substringAfter('/'),
                value = null,
                ancestors = history
        )
        metadata.putString(
                key,
                (history + TransferProtocol.fingerprint(null))
                        .distinct()
                        .takeLast(256)
                        .let { peers ->
                            JsonArray(peers.map(::JsonPrimitive)).toString()
                        }
        )
        yield(row)
    }
}
