/*
 * Serializable transfer package holding its identity, sender, creation time and the rows it
 * carries.
 */
package com.syvarix.pusula.transfer

import kotlinx.serialization.Serializable

/**
 * On decoding, format and version fall back to their defaults when missing; the other fields are
 * required.
 */
@Serializable
data class TransferPackage(
    val format: String = "pusula-local",
    val version: Int = 1,
    val packageId: String,
    val sender: String,
    val createdAt: Long,
    val rows: List<TransferRow>
)
