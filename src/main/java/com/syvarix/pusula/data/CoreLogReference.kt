/*
 * Serializable pointer to one log record, with a local order that defaults to zero.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
data class CoreLogReference(
    val kind: LogEntityKind,
    val number: Long,
    val sourceId: String,
    val recordId: String,
    val localOrder: Long = 0
)
