// Stand-in for the user's own private server (the app's sync, feedback, decision chat and office
// routes), run on this machine over HTTPS. Only the routes and fields the app's clients send and
// read; everything is kept in memory. The other side (the person who answers) is driven through
// ask(), replyNewest() and ticket().
package com.syvarix.pusula.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class PrivateServer(private val token: String, keyStore: File, password: String, port: Int = 0) {
    private val records = mutableListOf<JsonObject>()
    private val tickets = linkedMapOf<String, JsonObject>()
    private val messages = linkedMapOf<String, JsonObject>()
    private val questions = linkedMapOf<String, JsonObject>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val endpoint get() = "https://localhost:${server.address.port}"

    init {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return send(exchange, 401, buildJsonObject { put("error", "unauthorized") })
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = if (body.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return send(exchange, 400, buildJsonObject { put("error", "bad json") })
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val parts = path.split('/')
        try {
            val reply = when {
                method == "POST" && path == "/v1/sync" -> sync(request)
                method == "POST" && path == "/v1/feedback" -> submit(request)
                method == "GET" && path == "/v1/feedback" -> buildJsonObject { put("tickets", JsonArray(tickets.values.reversed().take(100))) }
                method == "POST" && path == "/v1/decisions/chat" -> chat(request)
                method == "GET" && path == "/v1/messages" -> buildJsonObject { put("messages", JsonArray(messages.values.reversed().take(50))) }
                method == "POST" && path == "/v1/messages" -> message(request)
                method == "GET" && path == "/v1/questions/inbox" ->
                    buildJsonObject { put("questions", JsonArray(questions.values.filter { it.text("status") == "open" && it["expiresAt"]!!.jsonPrimitive.long > System.currentTimeMillis() }.take(10).map { JsonObject(it - "status") })) }
                method == "POST" && parts.size == 5 && parts[2] == "questions" && parts[4] in setOf("reply", "cancel") -> answer(parts[3], parts[4], request)
                else -> return send(exchange, 404, buildJsonObject { put("error", "not found") })
            }
            send(exchange, 200, reply)
        } catch (error: IllegalArgumentException) {
            send(exchange, 400, buildJsonObject { put("error", error.message ?: "bad request") })
        }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content ?: throw IllegalArgumentException("$key missing")

    /** Keeps every new record with a rising sequence and answers with a page after the cursor. */
    private fun sync(request: JsonObject): JsonObject {
        val cursor = request["cursor"]!!.jsonPrimitive.long
        val uploaded = request["records"]!!.jsonArray.map { it.jsonObject }
        uploaded.forEach { record ->
            if (records.none { it.text("id") == record.text("id") }) records += JsonObject(record + ("sequence" to JsonPrimitive(records.size + 1L)))
        }
        val after = records.filter { it["sequence"]!!.jsonPrimitive.long > cursor }
        val page = after.take(200)
        return buildJsonObject {
            put("cursor", page.lastOrNull()?.get("sequence")?.jsonPrimitive?.long ?: cursor)
            put("records", JsonArray(page))
            put("acknowledgedIds", JsonArray(uploaded.map { JsonPrimitive(it.text("id")) }))
            put("hasMore", after.size > page.size)
        }
    }

    private fun submit(request: JsonObject): JsonObject {
        val id = request.text("id")
        val now = System.currentTimeMillis()
        val ticket = tickets[id] ?: buildJsonObject {
            put("id", id); put("kind", request.text("kind")); put("text", request.text("text"))
            put("createdAt", request["createdAt"]!!.jsonPrimitive.long); put("receivedAt", now); put("status", "open")
            val screenshot = request["screenshot"] as? JsonObject
            put("screenshotType", screenshot?.get("contentType") ?: JsonNull); put("hasScreenshot", screenshot != null)
            put("updatedAt", now)
        }
        tickets[id] = ticket
        return buildJsonObject { put("id", id); put("status", ticket.text("status")); put("receivedAt", ticket.text("receivedAt")) }
    }

    /**
     * A plain guide in place of the assistant behind the route: it asks for what the conversation
     * still lacks, and offers the user's first message as the candidate once a reason is given.
     */
    private fun chat(request: JsonObject): JsonObject {
        val said = request["messages"]!!.jsonArray.map { it.jsonObject }.filter { it.text("role") == "user" }.map { it.text("content").trim() }
        require(said.isNotEmpty()) { "no user message" }
        return buildJsonObject {
            if (said.size == 1) {
                put("reply", "“${said[0].take(120)}” konusunda seni en çok ne zorluyor? Kararı neden erteliyorsun?")
            } else {
                put("reply", "Anladım. Bu kararı kaydedip ne zaman yeniden bakacağını seçebilirsin.")
                put("candidateTitle", said[0].take(200))
                put("candidateReason", said.drop(1).joinToString(" ").take(2_000))
            }
        }
    }

    private fun message(request: JsonObject): JsonObject {
        val id = request.text("id")
        UUID.fromString(id)
        val text = request.text("message")
        require(text.isNotBlank() && text.length <= 2_000) { "bad message" }
        messages.getOrPut(id) {
            buildJsonObject { put("id", id); put("message", text); put("createdAt", System.currentTimeMillis()); put("reply", JsonNull); put("answeredAt", JsonNull) }
        }
        return buildJsonObject { put("id", id); put("message", messages.getValue(id).text("message")) }
    }

    private fun answer(id: String, action: String, request: JsonObject): JsonObject {
        val question = questions[id] ?: throw IllegalArgumentException("unknown question")
        val status = when {
            question.text("status") != "open" -> question.text("status")
            question["expiresAt"]!!.jsonPrimitive.long <= System.currentTimeMillis() -> "expired"
            action == "reply" -> "answered".also { require(request.text("reply").isNotBlank()) { "empty reply" } }
            else -> "cancelled"
        }
        questions[id] = JsonObject(question + ("status" to JsonPrimitive(status)) + (request["reply"]?.let { mapOf("reply" to it) } ?: emptyMap()))
        return buildJsonObject { put("id", id); put("status", status) }
    }

    /** The office asks the user a question that expires in a day. */
    @Synchronized
    fun ask(text: String): String {
        val id = UUID.randomUUID().toString()
        questions[id] = buildJsonObject { put("id", id); put("question", text); put("expiresAt", System.currentTimeMillis() + 86_400_000L); put("status", "open") }
        return id
    }

    /** The office answers the newest unanswered message. */
    @Synchronized
    fun replyNewest(text: String): Boolean {
        val newest = messages.values.lastOrNull { it["reply"] is JsonNull } ?: return false
        messages[newest.text("id")] = JsonObject(newest + mapOf("reply" to JsonPrimitive(text), "answeredAt" to JsonPrimitive(System.currentTimeMillis())))
        return true
    }

    /** Sets the newest ticket's status and response (which may carry follow-up questions). */
    @Synchronized
    fun ticket(status: String, response: String?): Boolean {
        val newest = tickets.values.lastOrNull() ?: return false
        val changes = mapOf<String, JsonElement>("status" to JsonPrimitive(status), "response" to (response?.let(::JsonPrimitive) ?: JsonNull), "updatedAt" to JsonPrimitive(System.currentTimeMillis()))
        tickets[newest.text("id")] = JsonObject(newest + changes)
        return true
    }

    private fun send(exchange: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

private operator fun JsonObject.minus(key: String): Map<String, JsonElement> = filterKeys { it != key }
