/*
 * Orders map entries by their integer value, largest first, by swapping the arguments to
 * compareValues.
 */
package com.syvarix.pusula.assistant

import kotlin.comparisons.compareValues

private class EntryCountDescending : Comparator<Map.Entry<*, Int>> {

    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int = compareValues(b.value, a.value)
}
