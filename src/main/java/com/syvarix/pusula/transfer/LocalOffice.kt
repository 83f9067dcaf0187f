/*
 * Keeps office questions, messages, answers and shared texts as JSON strings in one private
 * preferences store, keyed "scope/id", and answers REST-style requests against it without a
 * network. rows() first copies legacy cached entries once, then parses every stored value.
 * exchange() reads those rows for GET listings and writes through put() for new messages, replies
 * and cancellations. The public methods lock the same object, and that lock is reentrant, so
 * exchange can call rows and put while holding it and its read-then-write cannot interleave with
 * other calls.
 */
package com.syvarix.pusula.transfer

import android.content.Context
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject

/** Yerel kanal; metinler yalnız bu cihazda tutulur. */
internal object LocalOffice {
    /**
     * One store for every scope; records are told apart only by key prefix.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences("local_office", Context.MODE_PRIVATE)

    @Synchronized fun rows(context: Context): Map<String, JsonObject> {
        val migration = context.getSharedPreferences("local_office_migration", Context.MODE_PRIVATE)
        if (!migration.getBoolean("cached_channels", false)) {
            // Eski yerel önbellekteki kayıtlar da kaybolmasın.
            val old = context.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE)
            // Pairs each legacy key with the array inside it and the new scope; for example, the
            // questions array under inbox goes to office.questions/<id>.
            listOf("inbox" to ("questions" to "office.questions"), "office_history" to ("messages" to "office.messages"))
                .forEach { (legacyKey, values) ->
                    val array = runCatching { JSONObject(old.getString(legacyKey, "{}")!!).optJSONArray(values.first) }.getOrNull()
                    for (i in 0 until (array?.length() ?: 0)) {
                        val item = array!!.getJSONObject(i)
                        val id = item.optString("id")
                        // Items without a UUID id are skipped, and existing keys are never
                        // overwritten, so a repeated run does not replace newer data.
                        if (runCatching { UUID.fromString(id) }.isSuccess &&
                            !prefs(context).contains("${values.second}/$id") &&
                            !prefs(context).edit().putString("${values.second}/$id", item.toString()).commit()
                        ) error("Check failed.")
                    }
                }
            // The flag is set only after every copy has committed, so a run that throws is retried
            // on the next call.
            if (!migration.edit().putBoolean("cached_channels", true).commit()) error("Check failed.")
        }
        // The cast holds because both put and the legacy copy store only strings.
        return prefs(context).all.mapValues { Json.parseToJsonElement(it.value as String).jsonObject } }
    @Synchronized fun put(context: Context, key: String, value: JsonObject?) {
        val edit = prefs(context).edit()
        if (value == null) edit.remove(key) else edit.putString(key, value.toString())
        if (!edit.commit()) error("Check failed.")
    }
    /** Pusula'nın ofis REST sözleşmesini yerelde konuşur. */
    @Synchronized fun exchange(context: Context, method: String, path: String, body: String?): String {
        val rows = rows(context)
        if (method == "GET") {
            val scope = if (path == "/v1/messages") "office.messages" else "office.questions"
            // Any GET path other than /v1/messages lists questions, and only those without an
            // office.answers record.
            val values = rows.filterKeys { it.startsWith("$scope/") }.values.filter {
                scope != "office.questions" || rows["office.answers/${it["id"]?.jsonPrimitive?.content}"] == null
            }
                .sortedByDescending { it[if (scope == "office.messages") "createdAt" else "expiresAt"]?.jsonPrimitive?.longOrNull ?: 0L }
                .take(if (scope == "office.messages") 50 else 10)
            // Messages are sorted newest first by createdAt and capped at 50, questions by
            // expiresAt and capped at 10; a missing time counts as 0, and messages always carry
            // reply and answeredAt, null when unset.
            return JSONObject().put(if (scope == "office.messages") "messages" else "questions", JSONArray(values.map { JSONObject(it.toString()).apply { if (scope == "office.messages") { if (!has("reply")) put("reply", JSONObject.NULL); if (!has("answeredAt")) put("answeredAt", JSONObject.NULL) } } })).toString()
        }
        val payload = JSONObject(body ?: "{}")
        if (path == "/v1/messages") {
            val id = payload.getString("id"); UUID.fromString(id)
            val key = "office.messages/$id"
            // A repeated post with the same id is accepted only if the message text matches, and
            // the first createdAt is kept.
            rows[key]?.let { require(it["message"]?.jsonPrimitive?.content == payload.getString("message")) }
            if (rows[key] == null) put(context, key, buildJsonObject {
                put("id", id); put("message", payload.getString("message")); put("createdAt", System.currentTimeMillis())
                put("reply", JsonNull); put("answeredAt", JsonNull)
            })
            return payload.toString()
        }
        val parts = path.split("/")
        // A path such as /a/b/<id>/reply splits into ["", a, b, id, reply], so index 3 holds the
        // id, which must parse as a UUID.
        val id = parts[3]; UUID.fromString(id)
        val status = if (path.endsWith("/reply")) "answered" else "cancelled"
        // Overwrites any earlier answer; this record also hides the question from GET listings.
        put(context, "office.answers/$id", buildJsonObject {
            put("id", id); put("status", status); if (status == "answered") put("reply", payload.getString("reply"))
            put("answeredAt", System.currentTimeMillis())
        })
        return JSONObject().put("id", id).put("status", status).toString()
    }
}
