/*
 * Sends feedback reports to a remote service over HTTPS and reads back their ticket status, using
 * the endpoint and bearer token from the given credentials. submit and tickets each pass through
 * exchange, then decode the JSON with FeedbackJson and throw unless every id, status and size
 * check passes. exchange opens one connection per call, does not follow redirects, turns each
 * non-2xx code into a FeedbackTransportException, and stops reading a response once it would pass
 * 8 MiB.
 */
package com.syvarix.pusula.data

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** HTTPS-only feedback client; roots and hostname remain JSSE defaults. */
class FeedbackClient(private val credentials: PrivateConnection.Credentials) {
    private val endpoint: String = credentials.endpoint

    internal fun submit(request: FeedbackRequest): FeedbackAck {
        val body = FeedbackJson.encodeToString(request)
        val response =
            exchange("POST", "/v1/feedback", body)
        val ack =
            FeedbackJson.decodeFromString<FeedbackAck>(response)
        // The acknowledgement must echo the same id and carry one of four known statuses; a
        // matching id with any other status still throws through error.
        if (ack.id != request.id || ack.status !in setOf("open", "in_progress", "released", "needs_info")) {
            error("Bildirim onayı geçersiz; yerel kayıt korundu.")
        }
        return ack
    }

    fun tickets(): FeedbackTickets {
        val response = exchange("GET", "/v1/feedback?status=all&limit=100&order=desc", null)
        val parsed = FeedbackJson.decodeFromString<FeedbackTickets>(response)
        // Rejects the whole list if it has more than the 100 rows asked for, or if any ticket has
        // an unknown status or text longer than FEEDBACK_TEXT_LIMIT (20,000 characters).
        val valid = parsed.tickets.size <= 100 && parsed.tickets.all {
            it.status in setOf("open", "in_progress", "released", "needs_info") &&
                it.text.length <= FEEDBACK_TEXT_LIMIT
        }
        if (!valid) error("Bildirim durum yanıtı geçersiz.")
        return parsed
    }

    private fun exchange(method: String, path: String, body: String?): String {
        // The path is appended directly to endpoint, and the cast throws ClassCastException when
        // the endpoint is not an https URL.
        val connection = (URL("$endpoint$path").openConnection() as HttpsURLConnection)
        try {
            // A 3xx response is therefore not followed; it reaches the code check below and
            // becomes an exception.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer ${credentials.token}")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line, so any body
            // must already be written.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw FeedbackTransportException(code, when {
                    code == 401 || code == 403 ->
                        "Erişim anahtarı kabul edilmedi; bildirim telefonunda korundu."
                    code == 409 ->
                        "Bildirim kimliği uyuşmazlığı; kayıt telefonunda korundu."
                    code == 413 ->
                        "Bildirim sunucu boyut sınırını aşıyor; kayıt telefonunda korundu."
                    code in 300..399 ->
                        "Sunucu yönlendirmesi izlenmedi; kayıt telefonunda korundu."
                    else ->
                        "Bildirim gönderilemedi (HTTP $code); kayıt telefonunda korundu."
                })
            }
            val stream = connection.inputStream
            return stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val amount = input.read(buffer)
                    if (amount < 0) break
                    // The size is checked before writing, so the buffer never holds more than 8
                    // MiB; for example, 8,388,000 bytes held plus an 8,192-byte read makes
                    // 8,396,192, which is over 8,388,608 and throws.
                    if (output.size() + amount > 8 * 1024 * 1024) {
                        error("Bildirim durum yanıtı çok büyük.")
                    }
                    output.write(buffer, 0, amount)
                }
                output.toString("UTF-8")
            }
        } finally {
            // Runs on success and on every thrown error, so no path leaves the connection open.
            connection.disconnect()
        }
    }
}
