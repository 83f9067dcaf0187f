/*
 * Serializable record of one device's sources, prompts, activity and gaps, with an export
 * timestamp.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so decoding tolerates absent lists.
 */
@Serializable
data class WorkData(
    val deviceId: String,
    val exportedAt: Long,
    val sources: List<WorkSource> = emptyList(),
    val prompts: List<WorkPrompt> = emptyList(),
    val activity: List<WorkActivity> = emptyList(),
    val gaps: List<WorkGap> = emptyList(),
)
