/*
 * Orders bad habit versions by effectiveAt ascending, so an earlier version sorts first; equal
 * moments compare as 0.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class BadVersionByEffectiveAt : Comparator<BadHabitVersion> {
    override fun compare(
        first: BadHabitVersion,
        second: BadHabitVersion,
    ): Int = compareValues(first.effectiveAt, second.effectiveAt)
}
