package com.syvarix.pusula.domain

data class Overview(
    val days: List<OverviewDay>,
    val recordedDays: Int,
    val eventCounts: Map<EventKind, Int>,
    val projectSteps: Int,
    val projectMinutes: Long,
) {
    /**
     * Recomputed on every read. Counts 3 and 2 give 5, and an empty map gives 0.
     */
    val records: Int get() = eventCounts.values.sum()
}
