package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/** A logged behaviour event tied to a habit, opportunity or life area. */
@Serializable
data class BehaviorEvent(
    val id: String = "",
    val kind: EventKind = EventKind.BAD_OCCURRENCE,
    val occurredAt: Long = 0L,
    val habitId: String? = null,
    val opportunityId: String? = null,
    val lifeAreaId: String? = null,
    val note: String = "",
    val cancelledEventId: String? = null,
    val recoveryStepId: String? = null,
    val relatedEventId: String? = null,
    val scheduleVersionId: String? = null,
    val badHabitVersionId: String? = null,
    val dimensionIds: List<String>? = null,
    val revisit: Boolean = false,
    val costNote: String = "",
    val alternativeNote: String = "",
    val behaviorTitle: String = "",
    val personalScore: Int? = null,
    val recordedAt: Long? = null,
    val correctionReason: String = "",
    val reschedules: Boolean = false
)
