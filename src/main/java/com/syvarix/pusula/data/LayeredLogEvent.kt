/*
 * Defines one structured diagnostic log record, made serializable through kotlinx.serialization so
 * instances can be encoded and decoded.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

/**
 * The entity kind and id default to null and both lists default to empty, so decoding accepts
 * input that omits any of these four fields.
 */
@Serializable
internal data class LayeredLogEvent(
    val sequence: Long,
    val session: Long,
    val trace: Long,
    val at: Long,
    val layer: LogLayer,
    val operation: LogOperation,
    val category: DiagnosticCategory,
    val outcome: DiagnosticOutcome,
    val error: DiagnosticError,
    val durationBucket: Int,
    val versionCode: Int,
    val entityKind: LogEntityKind? = null,
    val entity: Long? = null,
    val frames: List<LogFrame> = emptyList(),
    val related: List<LogEntityReference> = emptyList(),
)
