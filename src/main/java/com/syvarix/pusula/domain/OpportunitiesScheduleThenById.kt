/*
 * Wraps a schedule version comparator and breaks its ties by id, so versions equal under the
 * wrapped order still get one fixed order.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class OpportunitiesScheduleThenById(
    private val previous: Comparator<ScheduleVersion>,
) : Comparator<ScheduleVersion> {
    override fun compare(
        first: ScheduleVersion,
        second: ScheduleVersion,
    ): Int {
        val previousCompare = previous.compare(first, second)
        // Any nonzero result from the wrapped order wins, and id decides only on a tie.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(first.id, second.id)
        }
    }
}
