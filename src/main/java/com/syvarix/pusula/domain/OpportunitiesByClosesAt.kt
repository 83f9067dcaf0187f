/*
 * Orders opportunities by closesAt, soonest first; compareValues puts a null before any value.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class OpportunitiesByClosesAt : Comparator<Opportunity> {
    override fun compare(
        first: Opportunity,
        second: Opportunity,
    ): Int = compareValues(first.closesAt, second.closesAt)
}
