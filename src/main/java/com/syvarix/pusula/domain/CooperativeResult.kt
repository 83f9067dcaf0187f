/*
 * Defines one immutable, serializable result record for a numbered step, carrying two timestamps
 * and two optional fields.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Because corrects and fieldSnapshot default to null, decoding accepts input that lacks those
 * keys; KnownField must be serializable too.
 */
@Serializable
data class CooperativeResult(
    val id: String,
    val step: Int,
    val kind: String,
    val note: String,
    val occurredAt: Long,
    val recordedAt: Long,
    val corrects: String? = null,
    val fieldSnapshot: Map<String, KnownField>? = null
)
