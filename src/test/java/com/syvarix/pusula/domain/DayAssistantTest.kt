/*
 * Checks the day assistant's rules for when a question may be asked, how successive timeouts build
 * a cooldown, how locked-screen spans become question windows, and how repeated diary entries
 * become weekly routines. Every time comes from the helper below, which turns a day and a minute
 * of that day into UTC epoch milliseconds.
 */
package com.syvarix.pusula.domain

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DayAssistantTest {
    private val monday = LocalDate.of(2026, 1, 5)
    /**
     * Minutes count from UTC midnight, so 720 is noon and 23 * 60 + 30 is half past eleven at
     * night.
     */
    private fun at(day: LocalDate, minute: Int) = day.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + minute * 60_000L
    /**
     * Fixes the zone to UTC and passes 23 * 60 and 7 * 60. The checks at 23:30 and 06:00 below
     * show that these bound a quiet span that wraps midnight. The flag before the signals stays
     * false in every call.
     */
    private fun canAsk(now: Long, todayCount: Int = 0, lastAsked: Long? = null, cooldown: Long = 0, muted: String = "", signals: List<DaySignal> = emptyList()) =
        DayAssistant.canAsk(now, "UTC", 23 * 60, 7 * 60, todayCount, lastAsked, cooldown, muted, false, signals)

    @Test
    fun askingWaitsForQuietHoursCooldownsAndActivity() {
        val noon = at(monday, 720)
        assertTrue(canAsk(noon))
        assertFalse(canAsk(at(monday, 23 * 60 + 30)))
        assertFalse(canAsk(at(monday, 6 * 60)))
        // Each of these blocks a question at noon: a question asked 29 minutes earlier, twenty
        // questions already asked today, a mute set to today's ISO date, a cooldown ending one
        // millisecond after now, and an exercise signal that ended ten minutes ago.
        assertFalse(canAsk(noon, lastAsked = noon - 29 * 60_000))
        assertFalse(canAsk(noon, todayCount = 20))
        assertFalse(canAsk(noon, muted = monday.toString()))
        assertFalse(canAsk(noon, cooldown = noon + 1))
        assertFalse(canAsk(noon, signals = listOf(DaySignal("health_exercise", noon - 60 * 60_000, noon - 10 * 60_000))))
        // The second timeout in a row sets a two-hour cooldown.
        assertEquals(1 to 0L, DayAssistant.afterTimeout(noon, 0, 0))
        // The first call only raises the count from 0 to 1 and sets no cooldown. Here the count
        // goes from 1 to 2, and the cooldown ends 7,200,000 ms after noon.
        assertEquals(2 to noon + 7_200_000, DayAssistant.afterTimeout(noon, 1, 0))
    }

    @Test
    fun windowsAreLockedSpansThatNoEntryCovers() {
        val signals = listOf(
            DaySignal("location", at(monday, 590), place = "ofis"),
            DaySignal("locked", at(monday, 600)), DaySignal("unlocked", at(monday, 660)),
            DaySignal("locked", at(monday, 700)), DaySignal("unlocked", at(monday, 710)),
            DaySignal("locked", at(monday, 800)), DaySignal("unlocked", at(monday, 900)),
        )
        val entries = listOf(DayEntry("e", at(monday, 850), at(monday, 860), "Toplantı"))
        // Of the three locks, only 600–660 survives. The 700–710 lock is dropped, and the 800–900
        // lock is overlapped by the entry at 850–860. The window takes its place from the location
        // signal at 590.
        assertEquals(listOf(QuestionWindow(at(monday, 600), at(monday, 660), "ofis")), DayAssistant.windows(signals, entries, 0, at(monday, 1000)))
    }

    @Test
    fun answersOnThreeDaysMakeAReliableRoutine() {
        // Builds the same 18:00–19:00 entry on three consecutive Mondays.
        val entries = (0L..2L).map { week -> monday.plusWeeks(week) }.mapIndexed { index, day -> DayEntry("e$index", at(day, 18 * 60), at(day, 19 * 60), "Spor") }
        val patterns = DayAssistant.patterns(entries, at(monday.plusWeeks(2), 1200), "UTC")
        val weekly = patterns.first()
        // The key joins the title, the Monday fixture's day number 1 and the start hour 18,
        // followed by a trailing empty part.
        assertEquals("Spor|1|18|", weekly.key)
        assertEquals(60, weekly.durationMinutes)
        // A time half an hour into the slot, one week after the last entry, still matches the
        // routine.
        assertTrue(DayAssistant.matches(weekly, at(monday.plusWeeks(3), 18 * 60 + 30), "UTC", ""))
        // Two weeks of answers are not enough to form any pattern.
        assertTrue(DayAssistant.patterns(entries.take(2), at(monday.plusWeeks(2), 1200), "UTC").isEmpty())
    }
}
