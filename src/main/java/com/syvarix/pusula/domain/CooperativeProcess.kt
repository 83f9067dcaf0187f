/*
 * Holds one project's process state as an immutable serializable value, covering step, status,
 * pause and snooze timing, collected fields, results, reminder settings, notices and snapshots, so
 * a change is made by copying it with new values.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Every property but projectId has a default, so decoding needs only projectId. The reminder
 * defaults are written as hours times sixty plus minutes: 12 * 60 + 30 gives 750, and 18 * 60
 * gives 1080.
 */
@Serializable
data class CooperativeProcess(
    val projectId: String,
    val templateVersion: Int = 1,
    val revision: Long = 0,
    val step: Int = 1,
    val status: ActionStatus = ActionStatus.READY,
    val paused: Boolean = false,
    val snoozedUntil: Long = 0,
    val checkAt: Long = 0,
    val followups: Int = 0,
    val fields: Map<String, KnownField> = emptyMap(),
    val results: List<CooperativeResult> = emptyList(),
    val reviewRequired: Boolean = false,
    val reminders: Boolean = false,
    val reminderMinute: Int = 12 * 60 + 30,
    val weeklyMinute: Int = 18 * 60,
    val notices: List<Long> = emptyList(),
    val lastInteraction: Long = 0,
    val extraAt: Long = 0,
    val snapshots: List<CooperativeSnapshot> = emptyList(),
    val suggestion: String = "",
    val suggestionRevision: Long? = null,
    val customAction: String = "",
    val customCondition: String = "",
)
