package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * The configuration and target for a bad habit, valid from [effectiveAt].
 */
@Serializable
data class BadHabitVersion(
    val id: String = "",
    val habitId: String = "",
    val effectiveAt: Long = 0,
    val period: CalendarPeriod = CalendarPeriod.WEEK,
    val usualFrequency: Int = 3,
    val alarmThreshold: Int = 3,
    val targetFrequency: Int = 0,
    /** Target dimension ids the habit aims at; null when none were set. */
    val dimensionIds: List<String>? = null,
)
