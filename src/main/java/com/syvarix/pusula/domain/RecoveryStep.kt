/*
 * A plain serializable record of one step: habit id, title, kind, dimension ids, and an optional
 * linked habit id.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing fields and fills in these
 * defaults.
 */
@Serializable
data class RecoveryStep(
    val id: String = "",
    val habitId: String = "",
    val title: String = "",
    val kind: RecoveryKind = RecoveryKind.STANDALONE,
    val dimensionIds: List<String> = emptyList(),
    val linkedGoodHabitId: String? = null
)
