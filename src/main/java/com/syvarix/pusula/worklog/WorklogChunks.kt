/*
 * Converts a WorkArchive to and from numbered rows of Base64 text. encode serializes the archive
 * to JSON bytes and splits them into 64 KiB chunks with ids from 1. decode joins the rows in id
 * order and parses the JSON back. Both directions cap the archive at 32 MiB.
 */
package com.syvarix.pusula.worklog

import com.syvarix.pusula.domain.WorkArchive
import com.syvarix.pusula.domain.Worklog
import java.io.ByteArrayOutputStream
import java.util.Base64

internal object WorklogChunks {
    private const val MAX_ARCHIVE_BYTES = 32 * 1024 * 1024
    /**
     * 512 rows of 64 KiB each is exactly 32 MiB, the same as the byte cap.
     */
    private const val MAX_ROWS = 512
    private const val CHUNK = 64 * 1024

    fun encode(archive: WorkArchive): List<WorklogRow> {
        val encoded = Worklog.json.encodeToString(WorkArchive.serializer(), archive).toByteArray()
        require(encoded.size <= MAX_ARCHIVE_BYTES)
        // For example, 150 KiB gives offsets 0, 64 Ki and 128 Ki: rows 1 to 3, with the last row
        // holding 22 KiB.
        return encoded.indices.step(CHUNK).mapIndexed { index, offset ->
            WorklogRow(index + 1, Base64.getEncoder().encodeToString(encoded.copyOfRange(offset, minOf(offset + CHUNK, encoded.size))))
        }
    }

    fun decode(rows: List<WorklogRow>): WorkArchive {
        // With no rows, decode returns a default-constructed archive instead of failing.
        if (rows.isEmpty()) return WorkArchive()
        require(rows.size <= MAX_ROWS)
        val bytes = ByteArrayOutputStream()
        rows.sortedBy { it.id }.forEachIndexed { index, row ->
            // Ids must be consecutive from 1; payload may not exceed the Base64 length of a full chunk.
            require(row.id == index + 1 && row.payload.length <= CHUNK / 3 * 4 + 4)
            val chunk = Base64.getDecoder().decode(row.payload)
            // This is checked before each write, so the buffer never grows past 32 MiB.
            require(chunk.size <= CHUNK && bytes.size() + chunk.size <= MAX_ARCHIVE_BYTES)
            bytes.write(chunk)
        }
        return Worklog.json.decodeFromString(WorkArchive.serializer(), bytes.toByteArray().decodeToString())
    }
}
