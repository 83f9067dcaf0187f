/*
 * Summarises a date range from state events, project progress and route points. Each calendar day
 * gets a net total from its points, and the range also gets a count of distinct recorded days,
 * counts per event kind, and project step and minute totals.
 */
package com.syvarix.pusula.domain

import java.time.LocalDate

data class Overview(
    val days: List<OverviewDay>,
    val recordedDays: Int,
    val eventCounts: Map<EventKind, Int>,
    val projectSteps: Int,
    val projectMinutes: Long,
) {
    /**
     * Total of every counted event across all kinds; project progress entries are not included.
     */
    val records: Int get() = eventCounts.values.sum()
}

fun overview(state: PusulaState, points: List<RoutePoint>, from: String, to: String, now: Long): Overview {
    // from..to is a String range, so the day check compares day strings by their text order;
    // entries after now are dropped.
    val events = PusulaEngine.activeEvents(state).filter { it.occurredAt <= now && PusulaEngine.today(state, it.occurredAt) in from..to }
    val progress = state.progress.filter { it.occurredAt <= now && PusulaEngine.today(state, it.occurredAt) in from..to }
    val pointsByDay = points.groupBy { it.day }
    // Walks each date from from to to inclusive, giving an empty list if from is later; a day
    // without points gets net 0.0.
    val days = generateSequence(LocalDate.parse(from)) { it.plusDays(1) }.takeWhile { it <= LocalDate.parse(to) }
        .map { date ->
            val key = date.toString()
            val rows = pointsByDay[key].orEmpty()
            OverviewDay(key, rows.sumOf { it.goodActual + it.badActual + it.recoveryActual + it.promiseActual + it.lifeActual })
        }.toList()
    // A day counts once whether it has events, progress or both.
    val recordDays = (events.map { PusulaEngine.today(state, it.occurredAt) } + progress.map { PusulaEngine.today(state, it.occurredAt) }).distinct().size
    // Progress entries without minutes add zero to projectMinutes.
    return Overview(
        days = days,
        recordedDays = recordDays,
        eventCounts = events.groupingBy { it.kind }.eachCount(),
        projectSteps = progress.size,
        projectMinutes = progress.sumOf { (it.minutes ?: 0).toLong() }
    )
}
