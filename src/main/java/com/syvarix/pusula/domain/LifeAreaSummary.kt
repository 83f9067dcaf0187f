/*
 * Immutable summary of one life area over a period window: actual versus target contacts, the
 * previous frequency, the latest contact time (possibly approximate or absent), and project
 * progress.
 */
package com.syvarix.pusula.domain

data class LifeAreaSummary(
    val areaId: String,
    val window: PeriodWindow,
    val actualContacts: Int,
    val targetContacts: Int,
    val previousFrequency: Int,
    val lastContactAt: Long?,
    val lastContactIsApproximate: Boolean,
    val daysSinceContact: Long?,
    val consecutiveBelowTargetPeriods: Int,
    val projectProgress: List<ProjectProgress>,
)
