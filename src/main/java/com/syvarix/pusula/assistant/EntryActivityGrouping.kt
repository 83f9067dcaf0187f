/*
 * Groups day entry rows by their activity string, so Kotlin Grouping operations such as eachCount
 * can tally entries per activity.
 */
package com.syvarix.pusula.assistant

import kotlin.collections.Grouping

private class EntryActivityGrouping(
    private val source: Iterable<DayEntryRow>,
) : Grouping<DayEntryRow, String> {

    override fun sourceIterator(): Iterator<DayEntryRow> = source.iterator()

    override fun keyOf(element: DayEntryRow): String = element.activity
}
