/*
 * Orders schedule versions by effectiveAt, earliest first; versions taking effect at the same
 * moment compare as 0.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class OpportunitiesScheduleByEffectiveAt : Comparator<ScheduleVersion> {
    override fun compare(
        first: ScheduleVersion,
        second: ScheduleVersion,
    ): Int = compareValues(first.effectiveAt, second.effectiveAt)
}
