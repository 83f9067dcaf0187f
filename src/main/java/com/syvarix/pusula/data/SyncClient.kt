/*
 * Synchronizes local records with the user's configured endpoint, one page per loop. Each page
 * sends pending records under a size budget together with the stored cursor, then checks the
 * response's ordering, cursor and acknowledgements. It then writes incoming records,
 * acknowledgements and the new cursor in one Room transaction. `post` performs the HTTPS exchange
 * with redirects disabled and a size-capped read. Any failed check throws, so that page's writes
 * are rolled back.
 */
package com.syvarix.pusula.data

import androidx.room.withTransaction
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

class SyncClient(private val db: PusulaDatabase, private val connection: PrivateConnection) {
    suspend fun synchronize(): Long = withContext(Dispatchers.IO) {
        check(connection.configured) { "Önce kendi Cloudflare sunucunu ve erişim anahtarını tanımla." }
        val credentials = connection.credentials()
        // The cursor is keyed by endpoint, so a different endpoint starts from sequence 0.
        val cursorKey = "cursor:${credentials.endpoint}"
        var completedPages = 0
        while (true) {
            // The cursor and pending list are re-read on each pass because the previous
            // transaction changed them.
            val cursor = db.records().metadata(cursorKey)?.toLongOrNull() ?: 0L
            val candidates = db.records().pending().map {
                UploadRecord(it.id, it.kind, pusulaJson.parseToJsonElement(it.payload).jsonObject, it.createdAt)
            }
            // Take records in order while their encoded size fits into 255 KiB, 200 bytes reserved for the envelope.
            var budget = 200
            val outgoing = candidates.takeWhile { record ->
                require(record.payload.toString().toByteArray().size <= 16 * 1024) { "Bir kayıt sunucunun 16 KiB sınırını aşıyor." }
                // The extra byte accounts for the comma between array elements; a record that
                // encodes to 999 bytes costs 1000.
                val size = pusulaJson.encodeToString(UploadRecord.serializer(), record).toByteArray().size + 1
                val fits = budget + size <= 255 * 1024
                if (fits) budget += size
                fits
            }
            val request = SyncRequest(cursor, outgoing)
            val body = pusulaJson.encodeToString(SyncRequest.serializer(), request)
            require(body.toByteArray().size <= 256 * 1024) { "Senkronizasyon paketi çok büyük." }
            val response = post(credentials, body)
            require(response.cursor >= cursor && response.records.size <= 200) { "Sunucunun senkronizasyon yanıtı geçersiz." }
            // Sequences must strictly increase and all lie beyond the sent cursor. The returned
            // cursor must equal the last sequence, or stay unchanged when the page is empty.
            require(response.records.zipWithNext().all { (a, b) -> a.sequence < b.sequence } && response.records.all { it.sequence > cursor } && response.cursor == (response.records.lastOrNull()?.sequence ?: cursor)) { "Sunucunun kayıt sırası geçersiz." }
            // A page that claims more data must advance the cursor, otherwise the loop could
            // repeat forever.
            require(!response.hasMore || response.cursor > cursor) { "Sunucu ilerlemeyen bir sayfa döndürdü." }
            // Only ids sent in this page may be acknowledged.
            require(response.acknowledgedIds.all { ack -> outgoing.any { it.id == ack } }) { "Sunucunun kayıt onayı geçersiz." }
            db.withTransaction {
                val incoming = response.records.mapNotNull { remote ->
                    val local = db.records().find(remote.id)
                    if (local != null) {
                        // A remote record that already exists locally must match it exactly. A
                        // mismatch throws inside the transaction, so nothing from this page is
                        // stored.
                        val same = local.kind == remote.kind && local.createdAt == remote.createdAt && WireEquality.equal(pusulaJson.parseToJsonElement(local.payload), remote.payload)
                        require(same) { "Sunucu ile yerel kayıt arasında uyuşmazlık var." }
                        null
                    } else {
                        StoredRecord(id = remote.id, kind = remote.kind, payload = remote.payload.toString(), createdAt = remote.createdAt, synced = true)
                    }
                }
                // Runs over existing and incoming records before any write, so an exception here
                // leaves the database unchanged.
                RecordCodec.state(db.records().all() + incoming)
                if (incoming.isNotEmpty()) db.records().insert(incoming)
                db.records().acknowledge(response.acknowledgedIds)
                db.records().metadata(SyncMetadata(cursorKey, response.cursor.toString()))
            }
            completedPages++
            if (completedPages >= 100 || (!response.hasMore && db.records().pending().isEmpty())) break
        }
        // The same timestamp is stored and returned, so callers see the saved value.
        val now = System.currentTimeMillis()
        db.records().metadata(SyncMetadata("last_success", now.toString()))
        now
    }

    private fun post(credentials: PrivateConnection.Credentials, body: String): SyncResponse {
        val connection = URL("${credentials.endpoint}/v1/sync").openConnection() as HttpsURLConnection
        return try {
            // With redirects off, a 3xx status reaches the error branch instead of sending the
            // token elsewhere.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer ${credentials.token}")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            // Any status other than 200 throws; 3xx codes get their own message.
            if (status != 200) {
                val code = status
                error(when (code) {
                    401, 403 -> "Sunucu erişim anahtarını kabul etmedi."
                    409 -> "Kayıt veya senkronizasyon konumu uyuşmazlığı; yerel kayıtların korundu."
                    in 300..399 -> "Sunucu yönlendirme yaptı; kişisel veriler başka adrese gönderilmedi."
                    else -> "Sunucuya ulaşılamadı (HTTP $code); yerel kayıtların korundu."
                })
            }
            val text = connection.inputStream.use { input ->
                val output = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size check runs before writing, so the buffered body never exceeds 4
                    // MiB.
                    if (output.size() + read > 4 * 1024 * 1024) error("Sunucu yanıtı çok büyük.")
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            }
            pusulaJson.decodeFromString(SyncResponse.serializer(), text)
        } finally {
            connection.disconnect()
        }
    }
}
