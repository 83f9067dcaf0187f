/*
 * Computes when a schedule version next falls due. nextDate works from the version's anchor date
 * and repeat rule, and completionSchedule can move that anchor to the latest rescheduling
 * completion. nextScheduledDay runs both over each of a habit's versions and returns the earliest
 * valid day as an ISO date string.
 */
package com.syvarix.pusula.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

fun nextDate(version: ScheduleVersion, from: LocalDate): LocalDate? {
    // Checks the seven days starting at from and returns the first whose ISO day number, Monday 1
    // to Sunday 7, is in activeDays, or null if none is.
    if (version.repeat == ScheduleRepeat.WEEKDAYS) return (0L..6L)
        .map { from.plusDays(it) }
        .firstOrNull { it.dayOfWeek.value in version.activeDays }
    val anchor = runCatching { LocalDate.parse(version.firstDate) }.getOrNull() ?: return null
    if (from <= anchor) return anchor
    if (version.repeat == ScheduleRepeat.ONCE) return null
    // A repeat interval outside 1..1000 gives null.
    val every = version.repeatEvery.takeIf { it in 1..1000 }?.toLong() ?: return null
    val distance = when (version.repeat) {
        ScheduleRepeat.DAYS -> ChronoUnit.DAYS.between(anchor, from)
        ScheduleRepeat.WEEKS -> ChronoUnit.DAYS.between(anchor, from) / 7
        // Months are counted between first-of-month dates, so anchor Jan 31 and from Mar 5 give 2.
        ScheduleRepeat.MONTHS -> ChronoUnit.MONTHS.between(anchor.withDayOfMonth(1), from.withDayOfMonth(1))
        ScheduleRepeat.YEARS -> (from.year - anchor.year).toLong()
        else -> return null
    }
    // Floor division can land before from: DAYS every 3, anchor Jan 1, from Jan 5 gives distance
    // 4, index 1 and candidate Jan 4, so the next occurrence, Jan 7, is used.
    val index = distance / every
    fun occurrence(value: Long) = when (version.repeat) {
        ScheduleRepeat.DAYS -> anchor.plusDays(value * every)
        ScheduleRepeat.WEEKS -> anchor.plusWeeks(value * every)
        ScheduleRepeat.MONTHS -> anchor.plusMonths(value * every)
        else -> anchor.plusYears(value * every)
    }
    // Date overflow errors become null, and dates past year 9999 are dropped.
    return runCatching {
        val candidate = occurrence(index)
        if (candidate < from) occurrence(index + 1) else candidate
    }.getOrNull()?.takeIf { it.year <= 9999 }
}

/**
 * True only when the next due date counting from day is day itself.
 */
fun scheduledOn(version: ScheduleVersion, day: LocalDate) = nextDate(version, day) == day

/**
 * Re-anchors the schedule at the latest rescheduling completion before [day]; weekday schedules are
 * never re-anchored and a completed one-off schedule yields null.
 */
fun completionSchedule(state: PusulaState, version: ScheduleVersion, day: LocalDate): ScheduleVersion? {
    if (version.repeat == ScheduleRepeat.WEEKDAYS) return version
    val zone = ZoneId.of(state.profile.timeZone)
    val latest = PusulaEngine.activeEvents(state).filter {
        it.kind == EventKind.GOOD_COMPLETION &&
            it.reschedules &&
            it.habitId == version.habitId &&
            it.scheduleVersionId == version.id &&
            Instant.ofEpochMilli(it.occurredAt).atZone(zone).toLocalDate() < day
    }.maxWithOrNull(compareBy({ it.occurredAt }, { it.id })) ?: return version
    if (version.repeat == ScheduleRepeat.ONCE) return null
    val actual = Instant.ofEpochMilli(latest.occurredAt).atZone(zone).toLocalDate()
    return version.copy(firstDate = actual.toString())
}

fun PusulaEngine.nextScheduledDay(state: PusulaState, habitId: String, from: String): String? {
    val habit = state.habits.firstOrNull { it.id == habitId && it.kind == HabitKind.GOOD } ?: return null
    val zone = ZoneId.of(state.profile.timeZone)
    val versions = state.scheduleVersions
        .filter { it.habitId == habitId }
        .sortedWith(compareBy({ it.effectiveAt }, { it.id }))
    // Each version is searched from the latest of from, the habit's creation day and the version's
    // effective day, and the earliest date that survives is returned.
    return versions.mapIndexedNotNull { index, version ->
        val start = maxOf(
            LocalDate.parse(from),
            Instant.ofEpochMilli(habit.createdAt).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(version.effectiveAt).atZone(zone).toLocalDate(),
        )
        val effective = completionSchedule(state, version, start) ?: return@mapIndexedNotNull null
        val day = nextDate(effective, start) ?: return@mapIndexedNotNull null
        val end = versions.getOrNull(index + 1)?.effectiveAt
        val instant = day.atStartOfDay(zone).toInstant().toEpochMilli()
        // A day is dropped when its start in the profile zone reaches the next version's
        // effectiveAt or the habit's archivedAt, and a remaining day is kept only if opportunities
        // lists this habit for it.
        if (end != null && instant >= end || instant >= (habit.archivedAt ?: Long.MAX_VALUE)) return@mapIndexedNotNull null
        day.toString().takeIf { value ->
            opportunities(state, value, Long.MIN_VALUE).any { it.habitId == habitId }
        }?.let { day }
    }.minOrNull()?.toString()
}
