/*
 * Wraps an opportunity comparator and breaks its ties by habitId, not id, so two opportunities
 * sharing a habitId and the wrapped key still compare as 0.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class OpportunitiesThenByHabitId(
    private val previous: Comparator<Opportunity>,
) : Comparator<Opportunity> {
    override fun compare(
        first: Opportunity,
        second: Opportunity,
    ): Int {
        val previousCompare = previous.compare(first, second)
        // HabitId is read only when the wrapped order returns 0.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(first.habitId, second.habitId)
        }
    }
}
