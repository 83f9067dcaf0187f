/*
 * Serializable archive of WorkData entries plus string mappings; missing fields decode as empty.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkArchive(
    val devices: List<WorkData> = emptyList(),
    val mappings: Map<String, String> = emptyMap(),
)
