/*
 * Reads and sends office messages and inbox questions through an injected exchange function. That
 * function takes a method, a path and an optional JSON body, and returns the response text. Each
 * public method makes exactly one exchange call and parses the JSON. It throws instead of
 * returning data that breaks its limits: require throws IllegalArgumentException and check throws
 * IllegalStateException. The connected factory builds the exchange. Local-only connections go to
 * LocalOffice. All others send an HTTPS request with a bearer token and a size-capped response,
 * optionally wrapped in diagnostics.
 */
package com.syvarix.pusula.questions

import com.syvarix.pusula.data.DiagnosticCategory
import com.syvarix.pusula.data.LogOperation
import com.syvarix.pusula.data.PrivateConnection
import com.syvarix.pusula.data.PrivateDiagnostics
import com.syvarix.pusula.transfer.LocalOffice
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class QuestionClient(
    private val exchange: (method: String, path: String, body: String?) -> String,
) {
    fun messages(): List<OfficeMessage> {
        val payload = JSONObject(exchange("GET", "/v1/messages", null))
        val array = payload.getJSONArray("messages")
        // More than 50 entries rejects the whole response, so no partial list is returned.
        require(array.length() <= 50)
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val value = array.getJSONObject(i)
                val message = OfficeMessage(
                    id = value.getString("id"),
                    message = value.getString("message"),
                    createdAt = value.getLong("createdAt"),
                    reply = if (value.isNull("reply")) null else value.getString("reply"),
                    answeredAt = if (value.isNull("answeredAt")) null else value.getLong("answeredAt"),
                )
                // UUID.fromString throws on malformed ids, and its toString is lowercase
                // canonical, so an uppercase id fails the equality test. A null reply counts as
                // length 0.
                require(
                    UUID.fromString(message.id).toString() == message.id &&
                        message.message.length in 1..2_000 &&
                        (message.reply?.length ?: 0) <= 2_000,
                )
                add(message)
            }
        }
    }

    /**
     * The caller supplies the id. The message must pass QuestionPolicy.validReply before anything
     * is sent.
     */
    fun sendMessage(id: String, message: String) {
        require(UUID.fromString(id).toString() == id)
        require(QuestionPolicy.validReply(message))
        val body = JSONObject()
            .put("id", id)
            .put("message", message)
            .put("shareConsent", true)
            .toString()
        val response = JSONObject(exchange("POST", "/v1/messages", body))
        // The server must echo the same id and text. A mismatch throws even though the request
        // already went out.
        check(response.getString("id") == id && response.getString("message") == message)
    }

    fun inbox(): List<IncomingQuestion> {
        val payload = JSONObject(exchange("GET", "/v1/questions/inbox", null))
        val array = payload.getJSONArray("questions")
        // The inbox holds at most 10 questions.
        require(array.length() <= 10)
        val result = buildList(array.length()) {
            for (index in 0 until array.length()) {
                val value = array.getJSONObject(index)
                val question = IncomingQuestion(
                    id = value.getString("id"),
                    question = value.getString("question"),
                    expiresAt = value.getLong("expiresAt"),
                )
                // expiresAt only has to be positive. It is not compared with the current time
                // here.
                require(
                    UUID.fromString(question.id).toString() == question.id &&
                        question.question.isNotBlank() &&
                        question.question.length <= 1_000 &&
                        question.expiresAt > 0,
                )
                add(question)
            }
        }
        // Duplicate ids reject the whole inbox. For example, two entries with the same id give 1
        // distinct id against a size of 2.
        require(result.map { it.id }.distinct().size == result.size)
        return result
    }

    fun reply(id: String, reply: String) {
        require(UUID.fromString(id).toString() == id)
        require(QuestionPolicy.validReply(reply))
        val body = JSONObject()
            .put("reply", reply)
            .put("shareConsent", true)
            .toString()
        // The id travels only in the path. The body carries the reply and the consent flag.
        val response = JSONObject(exchange("POST", "/v1/questions/$id/reply", body))
        check(response.getString("id") == id && response.getString("status") == "answered")
    }

    fun cancel(id: String) {
        require(UUID.fromString(id).toString() == id)
        // The non-null "{}" body means the connected exchange sets Content-Type and writes a
        // request body.
        val response = JSONObject(exchange("POST", "/v1/questions/$id/cancel", "{}"))
        // Already-expired or already-answered questions count as settled, so cancelling them does
        // not throw.
        check(response.getString("id") == id && response.getString("status") in setOf("cancelled", "expired", "answered"))
    }

    companion object {
        internal fun connected(connection: PrivateConnection, diagnostics: PrivateDiagnostics? = null): QuestionClient = QuestionClient { method, path, body ->
            if (connection.localOnly) {
                // The same method, path and body are handed to LocalOffice, and no network request
                // is made.
                LocalOffice.exchange(connection.context, method, path, body)
            } else {
            // Credentials are read and the connection is opened only when this lambda runs, either
            // directly or inside diagnostics. From here on, connection names the HTTPS connection,
            // which shadows the PrivateConnection parameter.
            val operation = {
                val credentials = connection.credentials()
                val connection = URL(credentials.endpoint + path).openConnection() as HttpsURLConnection
                try {
                    // With redirects disabled, a 3xx response reaches the status check below and
                    // fails.
                    connection.instanceFollowRedirects = false
                    // The connect and read timeouts are in milliseconds: 10 s and 15 s.
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    connection.requestMethod = method
                    connection.setRequestProperty("Authorization", "Bearer ${credentials.token}")
                    connection.setRequestProperty("Accept", "application/json")
                    // GET calls pass a null body, so they send no Content-Type and open no output
                    // stream.
                    if (body != null) {
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.doOutput = true
                        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                    // Reading responseCode sends the request, and any non-2xx status throws with
                    // this message.
                    check(connection.responseCode in 200..299) { "Soru işlemi tamamlanamadı; taslak telefonunda kaldı." }
                    ByteArrayOutputStream().also { output ->
                        connection.inputStream.use {
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = it.read(buffer)
                                if (read < 0) break
                                // Responses are capped at 1 MiB.
                                check(output.size() + read <= 1_048_576)
                                output.write(buffer, 0, read)
                            }
                        }
                    }.toString("UTF-8")
                } finally {
                    // Runs on both success and failure, so the connection is released even when a
                    // check throws.
                    connection.disconnect()
                }
            }
            // Without diagnostics the request runs directly. Otherwise it runs through
            // measureBlocking, and the lambda's result becomes the exchange's response.
            if (diagnostics == null) operation() else diagnostics.measureBlocking(DiagnosticCategory.FEEDBACK, LogOperation.OFFICE_REQUEST, operation)
            }
        }
    }
}
