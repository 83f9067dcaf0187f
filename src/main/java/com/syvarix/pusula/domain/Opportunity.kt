/*
 * Immutable record of one habit opportunity, open from opensAt to closesAt, with status and
 * optional completing event.
 */
package com.syvarix.pusula.domain

data class Opportunity(
    val id: String,
    val habitId: String,
    val scheduleVersionId: String,
    val day: String,
    val index: Int,
    val opensAt: Long,
    val closesAt: Long,
    val status: OpportunityStatus,
    val completionEventId: String? = null,
)
