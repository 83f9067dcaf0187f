/*
 * Immutable value holding an event's multiplier, matched rule and source ids, threshold flag,
 * alarm and impact; the last three fields may be omitted.
 */
package com.syvarix.pusula.domain

data class BadEventEffect(
    val eventId: String,
    val multiplier: Double,
    val matchedRuleIds: List<String>,
    val sourceEventIds: List<String>,
    val exceedsThreshold: Boolean,
    val alarm: AlarmLevel,
    val impact: Double,
    val badHabitVersionId: String? = null,
    val countAtEvent: Int = 0,
    val thresholdAtEvent: Int? = null
)
