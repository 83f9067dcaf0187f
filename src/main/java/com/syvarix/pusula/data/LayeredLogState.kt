/*
 * Serializable store of log events and the next sequence number, starting at 1.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
internal data class LayeredLogState(
    val nextSequence: Long = 1,
    val events: List<LayeredLogEvent> = emptyList()
)
