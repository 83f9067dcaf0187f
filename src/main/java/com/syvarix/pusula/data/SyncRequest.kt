/*
 * Describes the JSON exchanged during sync: a request sends the client's cursor with records to
 * upload, and a response returns a new cursor, server records tagged with a sequence, the ids it
 * acknowledged and whether more remain. Payloads travel as JSON objects rather than the stored
 * strings.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class SyncRequest(val cursor: Long, val records: List<UploadRecord>)

@Serializable
data class UploadRecord(val id: String, val kind: String, val payload: JsonObject, val createdAt: Long)

@Serializable
data class RemoteRecord(val sequence: Long, val id: String, val kind: String, val payload: JsonObject, val createdAt: Long)

/**
 * Absent fields decode to empty lists and false.
 */
@Serializable
data class SyncResponse(
    val cursor: Long,
    val records: List<RemoteRecord> = emptyList(),
    val acknowledgedIds: List<String> = emptyList(),
    val hasMore: Boolean = false,
)

/**
 * JSON equality by structure: key order does not matter and numbers compare by value, so 1 and
 * 1.0 are equal while the string "1" is not.
 */
object WireEquality {
    fun equal(first: JsonElement, second: JsonElement): Boolean = when {
        first is JsonObject && second is JsonObject ->
            first.keys == second.keys && first.all { (key, value) -> equal(value, second.getValue(key)) }
        first is JsonArray && second is JsonArray ->
            first.size == second.size && first.indices.all { equal(first[it], second[it]) }
        first is JsonPrimitive && second is JsonPrimitive -> when {
            first is JsonNull || second is JsonNull -> first is JsonNull && second is JsonNull
            first.isString || second.isString -> first.isString == second.isString && first.content == second.content
            else -> {
                val a = first.content.toBigDecimalOrNull()
                val b = second.content.toBigDecimalOrNull()
                // Uses compareTo because BigDecimal equals also compares scale, which would make
                // 1.0 and 1 differ; booleans fail to parse and are compared as text.
                if (a != null && b != null) a.compareTo(b) == 0 else first.content == second.content
            }
        }
        else -> false
    }
}
