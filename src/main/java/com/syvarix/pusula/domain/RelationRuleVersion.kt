package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/** Versioned relation weight between a source and a target habit, in effect from [effectiveAt]. */
@Serializable
data class RelationRuleVersion(
    val id: String = "",
    val ruleId: String = "",
    val sourceHabitId: String = "",
    val targetHabitId: String = "",
    val windowMinutes: Int = 90,
    val multiplier: Double = 2.0,
    val effectiveAt: Long = 0,
    val enabled: Boolean = true,
)
