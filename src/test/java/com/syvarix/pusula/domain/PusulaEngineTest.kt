/*
 * Exercises the engine's scheduling and tracking: opportunity slots built from a schedule's
 * closing minutes, completions that claim the open slot, streaks, schedule changes, bad-habit
 * effects with thresholds and relation rules, undo limits, repeat dates and schedule validation. A
 * UTC profile and a walk habit closing at 480 and 1200 minutes (08:00 and 20:00) form the base
 * state. Each test extends that state with copy.
 */
package com.syvarix.pusula.domain

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PusulaEngineTest {
    private val monday = LocalDate.of(2026, 1, 5)
    private fun at(day: LocalDate, minute: Int) = day.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + minute * 60_000L
    private val profile = Profile(timeZone = "UTC")
    private val walk = Habit(id = "walk", name = "Yürüyüş", createdAt = 0, dimensionIds = listOf("body"))
    /**
     * Two closings per day give two slots, and slot 1 runs from the 08:00 closing to the 20:00
     * one.
     */
    private val schedule = ScheduleVersion(id = "s1", habitId = "walk", closingMinutes = listOf(480, 1200))
    private val good = PusulaState(profiles = listOf(profile), habits = listOf(walk), scheduleVersions = listOf(schedule))

    @Test
    fun opportunityWindowsRunFromClosingToClosing() {
        // At 10:00 the first slot has already closed at 08:00 and the second is open. Each id
        // joins the schedule id, the ISO day and the slot index.
        val slots = PusulaEngine.opportunities(good, monday.toString(), at(monday, 600))
        assertEquals(listOf("s1:2026-01-05:0", "s1:2026-01-05:1"), slots.map { it.id })
        assertEquals(listOf(OpportunityStatus.MISSED, OpportunityStatus.OPEN), slots.map { it.status })
        assertEquals(at(monday, 480), slots[1].opensAt)
        // At exactly closesAt the slot is already missed.
        assertEquals(OpportunityStatus.MISSED, PusulaEngine.opportunities(good, monday.toString(), at(monday, 1200))[1].status)
        // Before the 08:00 opening, the second slot is still in the future.
        assertEquals(OpportunityStatus.FUTURE, PusulaEngine.opportunities(good, monday.toString(), at(monday, 100))[1].status)
    }

    @Test
    fun completionTakesTheOpenSlotAndStreaksCountFinishedDays() {
        val sunday = monday.minusDays(1)
        // At 21:40 every slot of the day has closed, so there is nothing to complete and the call
        // throws.
        assertThrows(IllegalArgumentException::class.java) {
            PusulaEngine.createGoodCompletion(good, "walk", at(monday, 1300), "late")
        }
        val done = PusulaEngine.createGoodCompletion(good, "walk", at(sunday, 600), "e1")
        // A completion at 10:00 lands in Sunday's second slot, which opened at 08:00.
        assertEquals("s1:2026-01-04:1", done.opportunityId)
        val state = good.copy(events = listOf(done))
        assertEquals(OpportunityStatus.COMPLETED, PusulaEngine.opportunities(state, sunday.toString(), at(sunday, 700))[1].status)
        // Today is unfinished and does not break the streak; Saturday had no completion and ends it.
        assertEquals(1, PusulaEngine.streak(state, "walk", at(monday, 600)))
        // Without any completion, the streak is zero.
        assertEquals(0, PusulaEngine.streak(good, "walk", at(monday, 600)))
        // A schedule changed in the morning takes effect from the next day; a completion added
        // from history that afternoon still fills today's slot.
        val changed = good.copy(scheduleVersions = good.scheduleVersions + schedule.copy(id = "s2", effectiveAt = at(monday, 300)))
        // Both times given, 600 and 700 minutes, fall inside Monday's second slot.
        val past = PusulaEngine.createHistoricalEvent(changed, EventKind.GOOD_COMPLETION, "walk", at(monday, 600), at(monday, 700), "h1", "Unuttum")
        assertEquals(OpportunityStatus.COMPLETED, PusulaEngine.opportunities(changed.copy(events = listOf(past)), monday.toString(), at(monday, 700))[1].status)
    }

    @Test
    fun badEffectsFollowThresholdsAndRelations() {
        // Smoking alarms after one occurrence, while coffee needs five. The rule links coffee to
        // smoking within 30 minutes, with a multiplier of 1.5.
        val smoke = Habit(id = "smoke", name = "Sigara", kind = HabitKind.BAD, createdAt = 0)
        val coffee = Habit(id = "coffee", name = "Kahve", kind = HabitKind.BAD, createdAt = 0)
        val versions = listOf(
            BadHabitVersion(id = "b1", habitId = "smoke", alarmThreshold = 1),
            BadHabitVersion(id = "b2", habitId = "coffee", alarmThreshold = 5),
        )
        val rule = RelationRuleVersion(id = "r1", ruleId = "r", sourceHabitId = "coffee", targetHabitId = "smoke", windowMinutes = 30, multiplier = 1.5)
        var state = PusulaState(profiles = listOf(profile), habits = listOf(smoke, coffee), badHabitVersions = versions, rules = listOf(rule))
        // Creates each occurrence against the current state and appends it, so each later effect
        // sees every earlier event.
        fun add(habit: String, minute: Int, id: String) {
            state = state.copy(events = state.events + PusulaEngine.createBadOccurrence(state, habit, at(monday, minute), id))
        }
        add("smoke", 60, "s1")
        // A first occurrence, which only reaches the threshold of 1, raises no alarm.
        assertEquals(AlarmLevel.NONE, PusulaEngine.badEffect(state, "s1")!!.alarm)
        add("coffee", 100, "c1")
        add("smoke", 120, "s2")
        val second = PusulaEngine.badEffect(state, "s2")!!
        // Second occurrence passes the threshold of 1 and a coffee lies 20 minutes before it.
        assertEquals(true, second.exceedsThreshold)
        assertEquals(listOf("r1"), second.matchedRuleIds)
        // The impact of -1.5 carries the matched rule's multiplier of 1.5.
        assertEquals(-1.5, second.impact, 1e-9)
        assertEquals(AlarmLevel.HIGH, second.alarm)
        // The third smoke comes at minute 160.
        add("smoke", 130 + 30, "s3")
        // The coffee is exactly 60 minutes earlier, outside the 30-minute window.
        assertEquals(AlarmLevel.ALARM, PusulaEngine.badEffect(state, "s3")!!.alarm)
        // The period up to 10:00 counts all three occurrences, and its level is HIGH.
        val period = PusulaEngine.badPeriod(state, "smoke", at(monday, 600))!!
        assertEquals(3, period.count)
        assertEquals(AlarmLevel.HIGH, period.alarm)
        // An undo within ten seconds hides the event; later it is refused.
        val undo = PusulaEngine.createCancellation(state, "s3", at(monday, 160) + 10_000, "u1")
        // The accepted undo leaves two counted occurrences.
        assertEquals(2, PusulaEngine.badPeriod(state.copy(events = state.events + undo), "smoke", at(monday, 600))!!.count)
        // An undo exactly 10,000 ms after the occurrence was accepted above, and one at 10,001 ms
        // is refused, so the limit is inclusive.
        assertThrows(IllegalArgumentException::class.java) { PusulaEngine.createCancellation(state, "s3", at(monday, 160) + 10_001, "u2") }
    }

    @Test
    fun scheduleDatesRepeatFromTheirAnchor() {
        // Repeats every three days, counted from the anchor date.
        val everyThree = ScheduleVersion(id = "d", habitId = "walk", repeat = ScheduleRepeat.DAYS, repeatEvery = 3, firstDate = "2026-01-01")
        // Asked from four days after the anchor, the next date is six days after it, the next
        // multiple of three.
        assertEquals(LocalDate.of(2026, 1, 7), nextDate(everyThree, LocalDate.of(2026, 1, 5)))
        // Asked from before the anchor, the anchor itself comes next.
        assertEquals(LocalDate.of(2026, 1, 1), nextDate(everyThree, LocalDate.of(2025, 12, 1)))
        val monthly = everyThree.copy(repeat = ScheduleRepeat.MONTHS, repeatEvery = 1, firstDate = "2026-01-31")
        // A monthly anchor on the 31st falls on the last day of a shorter month.
        assertEquals(LocalDate.of(2026, 2, 28), nextDate(monthly, LocalDate.of(2026, 2, 1)))
        // A one-off schedule has no date after its anchor.
        assertNull(nextDate(everyThree.copy(repeat = ScheduleRepeat.ONCE), LocalDate.of(2026, 1, 2)))
        // Active days 6 and 7 are Saturday and Sunday, so from the Monday fixture the next date is
        // five days on.
        val weekends = schedule.copy(activeDays = listOf(6, 7))
        assertEquals(LocalDate.of(2026, 1, 10), nextDate(weekends, monday))
        assertEquals(false, scheduledOn(weekends, monday))
        // Repeated closing minutes are refused, because closings must strictly increase.
        assertEquals("Kapanışlar artan ve farklı olmalı.", assertThrows(IllegalArgumentException::class.java) {
            PusulaEngine.validateSchedule(schedule.copy(closingMinutes = listOf(600, 600)))
        }.message)
    }
}
