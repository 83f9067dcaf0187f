/*
 * Turns a decision chat into a suggestion on the IO dispatcher, by one of two paths. In local-only
 * mode the messages are fingerprinted, and the reply is either read from a stored response or the
 * request is queued in LocalOffice. Otherwise a bearer-authenticated POST goes to the configured
 * endpoint. The response is read through readBytesLimited, then decoded and bounds-checked before
 * it is returned.
 */
package com.syvarix.pusula.data

import com.syvarix.pusula.domain.DecisionMessage
import com.syvarix.pusula.domain.DecisionSuggestion
import com.syvarix.pusula.transfer.LocalOffice
import com.syvarix.pusula.transfer.TransferProtocol
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

class DecisionChatClient(private val connection: PrivateConnection) {
    suspend fun ask(messages: List<DecisionMessage>): DecisionSuggestion = withContext(Dispatchers.IO) {
        // Local-only mode: answer from a stored response package, or queue the request for transfer.
        if (connection.localOnly) {
            // Holds the same limits as the online path: 1 to 16 messages and at most 12,000
            // characters in total. For example, 16 messages of 800 characters each (12,800) fail
            // here.
            require(messages.size in 1..16 && messages.sumOf { it.content.length } <= 12_000)
            // Only role and content go into the payload, so identical conversations yield the same
            // fingerprint and share one request and response key.
            val payload = buildJsonObject {
                put("messages", buildJsonArray {
                    messages.forEach { message ->
                        add(buildJsonObject {
                            put("role", JsonPrimitive(message.role))
                            put("content", JsonPrimitive(message.content))
                        })
                    }
                })
            }
            val id = TransferProtocol.fingerprint(payload)
            val saved = LocalOffice.rows(connection.context)["decision.responses/$id"]
            if (saved != null) return@withContext pusulaJson.decodeFromString<DecisionSuggestion>(saved.toString())
            // Asking again before a response arrives writes the same request key again rather than
            // adding a second one.
            LocalOffice.put(connection.context, "decision.requests/$id", payload)
            // Only reply is set on this placeholder; the other fields keep their defaults.
            return@withContext DecisionSuggestion(
                reply = "İstek yerel kutuya eklendi. Ayarlar → Yerel paylaşım ile Quick Share üzerinden bilgisayarına gönder. Yanıt paketini içeri aldığında Yerel paylaşım ekranında okuyabilirsin."
            )
        }
        // The configured check applies only to the online path.
        check(connection.configured) { "AI için önce Ayarlar'dan sunucu bağlantısını kur. Çevrimdışı rehberle de devam edebilirsin." }
        require(messages.size in 1..16 && messages.sumOf { it.content.length } <= 12_000) {
            "Sohbet uzadı. Yeni bir sohbet açabilirsin."
        }
        val credential = connection.credentials()
        val url = URL("${credential.endpoint}/v1/decisions/chat")
        // The cast throws if the endpoint does not open an HTTPS connection.
        val connectionHttp = url.openConnection() as HttpsURLConnection
        try {
            connectionHttp.apply {
                // Because redirects are not followed, a 3xx status is not 200 and ends in the
                // error below.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 45_000
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer ${credential.token}")
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            // The request body is the serialized DecisionChatRequest, not the hand-built JSON
            // payload used in local mode.
            val payload = pusulaJson.encodeToString(DecisionChatRequest(messages))
            connectionHttp.outputStream.use { it.write(payload.toByteArray()) }
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (connectionHttp.responseCode != HttpURLConnection.HTTP_OK) {
                error(
                    when (connectionHttp.responseCode) {
                        401, 403 -> "Sunucu erişimi doğrulanamadı. Bağlantı ayarlarını kontrol et."
                        429 -> "Bu saat için sohbet sınırına ulaştın. Çevrimdışı rehberle devam edebilirsin."
                        else -> "AI şu an yanıt veremedi. Çevrimdışı rehberle devam edebilir veya yeniden deneyebilirsin."
                    }
                )
            }
            val response = connectionHttp.inputStream.use { it.readBytesLimited(32 * 1024) }
            pusulaJson.decodeFromString<DecisionSuggestion>(response.toString(Charsets.UTF_8)).also {
                // A decoded reply that is blank or too long throws here; the finally block still
                // disconnects.
                require(it.reply.isNotBlank() && it.reply.length <= 1_200)
                require((it.candidateTitle?.length ?: 0) <= 200 && it.candidateReason.length <= 2_000)
            }
        } finally {
            connectionHttp.disconnect()
        }
    }
}

/**
 * Reads in 4 KiB chunks and returns the bytes at end of stream, so an empty stream gives an empty
 * array. With limit 32768, eight full chunks fit exactly, and any further byte fails.
 */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        // The check runs before writing, so the buffered output never grows past the limit.
        check(output.size() + read <= limit) { "Sohbet yanıtı çok büyük." }
        output.write(buffer, 0, read)
    }
}
