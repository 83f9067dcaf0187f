/*
 * Streams every row of one table, ordered by id, as a JSON object holding each column not in
 * excluded. Integers stay numbers and nulls become JSON null. Feedback rows also carry their
 * screenshot, Base64-encoded, when the export policy returns bytes for it. The opened cursor is
 * appended to cursors when that list is given. Errors surface during iteration, and most are
 * wrapped as a READ failure for the channel.
 */
package com.syvarix.pusula.transfer

import android.database.Cursor
import androidx.room.RoomDatabase
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bir tablodaki satırları sütun türlerini koruyarak satır nesnelerine dönüştürür; geri bildirim
 * kayıtlarında izin verilen ekleri Base64 olarak satıra ekler.
 */
fun LocalTransfer.tableRowsSequence(
        room: RoomDatabase,
        table: String,
        channel: String,
        cursors: MutableList<Cursor>?,
        warnings: MutableList<String>
): Sequence<TransferRow> = sequence {
    var total = 0
    try {
        // The sequence is lazy, so this query runs only when the consumer pulls the first row, not
        // when the function is called.
        room.openHelper.readableDatabase.query("SELECT * FROM `$table` ORDER BY id").also {
                cursors?.add(it)
        }.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                val value = buildJsonObject {
                    cursor.columnNames.forEachIndexed { index, name ->
                        if (name !in excluded) put(
                                name,
                                when (cursor.getType(index)) {
                                    Cursor.FIELD_TYPE_NULL -> JsonNull
                                    Cursor.FIELD_TYPE_INTEGER ->
                                            JsonPrimitive(cursor.getLong(index))
                                    // A REAL column aborts the whole read; the
                                    // IllegalStateException from error is wrapped below as a READ
                                    // TransferFailure.
                                    Cursor.FIELD_TYPE_FLOAT ->
                                            error("Desteklenmeyen sayı türü.")
                                    else -> JsonPrimitive(cursor.getString(index))
                                }
                        )
                    }
                    if (channel == "feedback") {
                        val attachmentIndex = cursor.getColumnIndexOrThrow("screenshotPath")
                        if (!cursor.isNull(attachmentIndex)) {
                            // Both paths are made canonical, so relative segments are resolved
                            // before the policy compares the file with the allowed root.
                            val file = File(cursor.getString(attachmentIndex)).canonicalFile
                            val allowedRoot =
                                    File(app.filesDir, "feedback_attachments").canonicalFile
                            // A null result from the policy adds no attachment field; the
                            // 5,242,880-byte limit equals 5 MiB.
                            TransferExportPolicy.attachment(
                                            file = file,
                                            allowedRoot = allowedRoot,
                                            maxBytes = 5_242_880,
                                            warnings = warnings
                                    )
                                    ?.let {
                                        put(
                                                "attachment",
                                                Base64.getEncoder().encodeToString(it)
                                        )
                                    }
                        }
                    }
                }
                // The count rises after the object is built, so the 250,001st row fails before it
                // is yielded; the IllegalArgumentException becomes a READ failure.
                total++
                require(total <= 250_000) {
                    "Bu kapsam çok fazla kayıt içeriyor."
                }
                yield(TransferRow(channel, id, value))
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: TransferFailure) {
        throw error
    } catch (error: Exception) {
        // Cancellation and existing TransferFailure errors are rethrown unchanged above, so only
        // other exceptions get wrapped here.
        throw TransferFailure(TransferStage.READ, channel, error)
    }
}
