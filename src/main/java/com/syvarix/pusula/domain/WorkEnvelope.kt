/*
 * Serializable wrapper holding data as a string, plus format, version and sha256 strings.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkEnvelope(
    val format: String,
    val version: Int,
    val sha256: String,
    val data: String,
)
