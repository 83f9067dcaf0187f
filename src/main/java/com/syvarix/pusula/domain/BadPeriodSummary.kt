/*
 * Bundles one habit's count for a period window with its usual frequency, alarm threshold and
 * alarm level.
 */
package com.syvarix.pusula.domain

data class BadPeriodSummary(
    val habitId: String,
    val window: PeriodWindow,
    val count: Int,
    val usualFrequency: Int,
    val alarmThreshold: Int,
    val alarm: AlarmLevel,
    /** Event effects belonging to [window]. */
    val effects: List<BadEventEffect>,
)
