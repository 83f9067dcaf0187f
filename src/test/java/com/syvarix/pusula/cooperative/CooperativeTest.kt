/*
 * Covers the cooperative project store and its flow rules. The first test starts a project on a
 * Monday morning and records results and answers that move it from step 1 to 4. It also shows that
 * an update with a stale revision is refused, sets reminders and clears the store. The second test
 * checks when a reminder is due. notifyIfDue, called at successive times, posts once per day plus
 * once for a requested extra reminder.
 */
package com.syvarix.pusula.cooperative

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.ActionStatus
import com.syvarix.pusula.domain.CooperativeFlow
import com.syvarix.pusula.domain.Knowledge
import com.syvarix.pusula.domain.KnownField
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CooperativeTest {
    /**
     * store and app come from the same application object; the store is its cooperative field.
     */
    private val store = ApplicationProvider.getApplicationContext<PusulaApplication>().cooperative
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    @Test
    fun resultsMoveTheStepsAsTheFlowSays() = runBlocking {
        // Ten o'clock on the day named monday, in the flow's zone, so weekday arithmetic in the
        // flow is predictable.
        val monday = LocalDate.of(2026, 1, 5).atTime(10, 0).atZone(CooperativeFlow.zone).toInstant().toEpochMilli()
        store.start("p", monday)
        // Step 1 reported as sent moves the project to step 2 and waits on an outside reply.
        store.recordResult(app, 1, "sent", "Mesajı yolladım", "2026-01-05T10:00", null)
        var process = store.current()!!
        assertEquals(2, process.step)
        assertEquals(ActionStatus.WAITING_EXTERNAL, process.status)
        // Two weekdays later at 12:30: Wednesday.
        assertEquals(LocalDate.of(2026, 1, 7).atTime(12, 30).atZone(CooperativeFlow.zone).toInstant().toEpochMilli(), process.checkAt)
        // update takes the revision it read, so the change applies only to that version of the
        // project.
        store.update(process.revision) {
            // Marking both the cooperative and the contact as known completes step 2 and moves to
            // step 3.
            CooperativeFlow.answer(it, mapOf("cooperative" to KnownField("Ekin", Knowledge.KNOWN), "contact" to KnownField("Ayşe", Knowledge.KNOWN)), monday)
        }
        process = store.current()!!
        assertEquals(3, process.step)
        // A stale revision is refused instead of overwriting a newer write.
        assertEquals("Proje değişti; güncel kartı yeniden aç.", assertThrows(IllegalStateException::class.java) {
            // assertThrows takes a plain lambda, so the suspending update is wrapped in its own
            // runBlocking.
            runBlocking { store.update(process.revision - 1) { it.copy(paused = true) } }
        }.message)
        // Step 3 reported as done moves on to step 4.
        store.recordResult(app, 3, "done", "Hazırlık tamam", "2026-01-05T11:00", null)
        assertEquals(4, store.current()!!.step)
        // Turns reminders on with the 12:30–18:00 day window.
        store.setReminders("12:30", "18:00", monday)
        assertTrue(store.current()!!.reminders)
        store.clear()
        assertEquals(null, store.current())
    }

    @Test
    fun remindersAreDueOnlyInTheDayWindowAndNotWhilePausedAndAnExtraOneComesWhenAsked() = runBlocking {
        // The project is started at epoch millisecond 1, so the days checked below are long after
        // the start.
        store.start("p", 1)
        store.setReminders("12:30", "18:00", 1)
        val process = store.current()!!
        fun at(day: Int, hour: Int, minute: Int) = LocalDate.of(2026, 1, day).atTime(hour, minute).atZone(CooperativeFlow.zone).toInstant().toEpochMilli()
        // Due from exactly 12:30; one minute earlier (12:29) is not.
        assertTrue(CooperativeFlow.due(process, at(5, 12, 30)))
        assertFalse(CooperativeFlow.due(process, at(5, 12, 29)))
        // 21:00 lies after the 18:00 end of the window, so not due.
        assertFalse(CooperativeFlow.due(process, at(5, 21, 0)))
        assertFalse(CooperativeFlow.due(process, at(10, 13, 0)))
        // As asserted, 13:00 on the day given as 10 is not due while 18:00 on day 11 is, so the
        // 18:00 end itself still counts.
        assertTrue(CooperativeFlow.due(process, at(11, 18, 0)))
        assertFalse(CooperativeFlow.due(process.copy(paused = true), at(5, 13, 0)))
        // A notice already logged at 12:31 that day makes 13:00 not due.
        assertFalse(CooperativeFlow.due(process.copy(notices = listOf(at(5, 12, 31))), at(5, 13, 0)))
        // The worker's notice is reserved in the store, so a second run the same day posts nothing.
        var posted = 0
        store.notifyIfDue(at(5, 12, 30)) { posted++ }
        store.notifyIfDue(at(5, 13, 0)) { posted++ }
        // The 12:30 run posts and the 13:00 run finds the day's notice already reserved, leaving
        // posted at 1.
        assertEquals(1, posted)
        // An extra reminder asked at 13:00 comes an hour later, as a second notice that day.
        store.update(store.current()!!.revision) { CooperativeFlow.requestExtra(it, at(5, 13, 0)) }
        // requestExtra at 13:00 sets extraAt one hour later, 14:00.
        assertEquals(at(5, 14, 0), store.current()!!.extraAt)
        store.notifyIfDue(at(5, 13, 59)) { posted++ }
        store.notifyIfDue(at(5, 14, 0)) { posted++ }
        // 13:59 is still before extraAt and posts nothing; 14:00 posts the extra notice, bringing
        // posted to 2.
        assertEquals(2, posted)
    }
}
