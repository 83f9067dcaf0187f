/*
 * Groups day signals under display labels chosen from each signal's kind, for use with Kotlin
 * Grouping operations.
 */
package com.syvarix.pusula.assistant

import com.syvarix.pusula.domain.DaySignal

import kotlin.collections.Grouping

private class SignalCategoryGrouping(
    private val source: Iterable<DaySignal>,
) : Grouping<DaySignal, String> {

    override fun sourceIterator(): Iterator<DaySignal> = source.iterator()

    /**
     * The checks run in order. Any kind that matches none of the first three, such as an unknown
     * kind, gets the last label.
     */
    override fun keyOf(element: DaySignal): String = when {
        element.kind.startsWith("app_") -> "Uygulama kullanım olayları"
        element.kind.startsWith("health_") -> "Sağlık gözlemleri"
        element.kind == "location" -> "Konum gözlemleri"
        else -> "Ekran / kilit olayları"
    }
}
