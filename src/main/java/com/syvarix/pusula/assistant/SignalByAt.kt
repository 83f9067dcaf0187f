/*
 * Sorts day signals by their at value, in ascending order, using compareValues.
 */
package com.syvarix.pusula.assistant

import com.syvarix.pusula.domain.DaySignal

import kotlin.comparisons.compareValues

private class SignalByAt : Comparator<DaySignal> {

    override fun compare(a: DaySignal, b: DaySignal): Int = compareValues(a.at, b.at)
}
