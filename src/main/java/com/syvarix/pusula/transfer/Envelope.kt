/*
 * Serializable encrypted-payload record: salt, nonce and ciphertext strings plus defaulted format
 * and version tags.
 */
package com.syvarix.pusula.transfer

import kotlinx.serialization.Serializable

@Serializable
internal data class Envelope(
    val format: String = "pusula-encrypted", val version: Int = 1,
    val salt: String, val nonce: String, val ciphertext: String
)
