package com.syvarix.pusula.transfer

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object TransferProtocol {
    /**
     * SHA-256 of the value's canonical JSON (keys sorted at every level), so the same row value
     * gives the same fingerprint whatever its key order; a missing value has its own.
     */
    fun fingerprint(value: JsonObject?): String {
        val text = value?.let(::canonical) ?: "null"
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun canonical(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries.sortedBy { it.key }
            .joinToString(",", "{", "}") { JsonPrimitive(it.key).toString() + ":" + canonical(it.value) }
        is JsonArray -> element.joinToString(",", "[", "]") { canonical(it) }
        is JsonPrimitive -> element.toString()
    }
}
