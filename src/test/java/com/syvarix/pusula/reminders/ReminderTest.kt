/*
 * Checks that the reminder alarm set thirty minutes before a slot closes posts a notification
 * while the slot is open. It also checks that after completion the alarm is removed and a late
 * delivery stays silent. The profile zone is chosen so that the current time falls near local
 * noon.
 */
package com.syvarix.pusula.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.ScheduleVersion
import com.syvarix.pusula.ui.UiCommand
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReminderTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    /**
     * Polls for up to fifty rounds, idling the main looper and sleeping 100 ms each time. It
     * returns the notification count once that count reaches expected, or the final count after
     * the last round.
     */
    private fun posted(expected: Int): Int {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.allNotifications.size >= expected) return manager.allNotifications.size
            Thread.sleep(100)
        }
        return manager.allNotifications.size
    }

    @Test
    fun theAlarmBeforeCloseRemindsOnlyWhileTheOpportunityIsOpen() = runBlocking {
        // A zone where it is now around noon, so today's slot (closing 23:59) is open.
        val offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).hour
        val zone = if (offset >= 0) "Etc/GMT-$offset" else "Etc/GMT+${-offset}"
        val dayAgo = System.currentTimeMillis() - 86_400_000L
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        app.repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz", timeZone = zone, trackingStartedAt = dayAgo)))
        // A closing at minute 1439 (23:59) and a start a day earlier keep today's single slot open
        // around noon.
        app.repository.dispatch(UiCommand.SaveGoodHabit(Habit("walk", "Yürüyüş", createdAt = dayAgo), ScheduleVersion("s", "walk", dayAgo, closingMinutes = listOf(1439))))
        val state = app.repository.snapshot()
        val now = System.currentTimeMillis()
        val today = PusulaEngine.opportunities(state, PusulaEngine.today(state, now), now).single()
        assertEquals(OpportunityStatus.OPEN, today.status)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The reminder alarm sits exactly 30 minutes before the slot closes.
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == today.closesAt - 30 * 60_000 }
        alarms.fireAlarm(alarm)
        assertEquals(1, posted(1))
        app.repository.dispatch(UiCommand.Complete(today.id))
        // Completing reschedules without this slot; a late delivery of the old alarm stays silent.
        assertEquals(emptyList<Long>(), alarms.scheduledAlarms.map { it.triggerAtTime }.filter { it == alarm.triggerAtTime })
        // Sends the old pending intent directly, as a delayed alarm would arrive.
        alarm.operation!!.send()
        Thread.sleep(500)
        // Waiting for a second notification runs out of rounds with the count still at one.
        assertEquals(1, posted(2))
    }
}
