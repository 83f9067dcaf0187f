/*
 * Serializable row: channel and id strings, an optional JSON object value, and ancestor strings
 * defaulting empty.
 */
package com.syvarix.pusula.transfer

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TransferRow(
    val channel: String,
    val id: String,
    val value: JsonObject? = null,
    val ancestors: List<String> = emptyList(),
)
