/*
 * Swaps the arguments to compareValues to sort by occurredAt descending; equal times give 0 and
 * keep no set order.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

// Newest progress first.
private class LifeAreaSummaryDescendingByOccurredAt : Comparator<ProjectProgress> {
    override fun compare(
        first: ProjectProgress,
        second: ProjectProgress,
    ): Int = compareValues(second.occurredAt, first.occurredAt)
}
