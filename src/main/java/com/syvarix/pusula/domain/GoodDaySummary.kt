/*
 * Carries one habit's figures for one day, with a finalized flag and listed opportunities.
 */
package com.syvarix.pusula.domain

data class GoodDaySummary(
    val habitId: String,
    val day: String,
    val planned: Int,
    val completed: Int,
    val intention: Double,
    val actual: Double,
    val promise: Double,
    val finalized: Boolean,
    val opportunities: List<Opportunity>
)
