/*
 * Immutable habit record whose dimensions, promise and recovery step are linked only by string
 * ids.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that leaves out any field.
 */
@Serializable
data class Habit(
    val id: String = "",
    val name: String = "",
    val kind: HabitKind = HabitKind.GOOD,
    val dimensionIds: List<String> = emptyList(),
    val reason: String = "",
    val desiredFuture: String = "",
    val concern: String = "",
    val promiseDimensionId: String? = null,
    val recoveryStepId: String? = null,
    val createdAt: Long = 0L,
    val archivedAt: Long? = null
)
