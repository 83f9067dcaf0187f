/*
 * Holds one life area as an immutable serializable record: linked dimension ids, previous and
 * target frequencies for a calendar period, and free-text notes.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field.
 */
@Serializable
data class LifeArea(
    val id: String = "",
    val name: String = "",
    val dimensionIds: List<String> = emptyList(),
    val period: CalendarPeriod = CalendarPeriod.WEEK,
    val previousFrequency: Int = 1,
    val targetFrequency: Int = 1,
    val approximateLastContactAt: Long? = null,
    val reasonForDistance: String = "",
    val concern: String = "",
    val desiredFuture: String = "",
    val deferredForProjectId: String? = null,
    val trackedSince: Long = 0L
)
