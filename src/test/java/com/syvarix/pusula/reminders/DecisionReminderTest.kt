/*
 * Drives decision reminders end to end under Robolectric. Commands dispatched to the app
 * repository schedule alarms, firing an alarm posts a bubble notification, and the notification's
 * action dismisses it. One test covers a review reminder that must not reveal the decision's
 * title. The other covers the weekly invitation alarm that is added when reminders are switched
 * on.
 */
package com.syvarix.pusula.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.DecisionDraft
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.ui.UiCommand
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DecisionReminderTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    /**
     * Re-evaluated on each access, so every check reads the notification manager's shadow afresh.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Idles the main looper up to fifty times. After each round in which the condition is still
     * false, it sleeps 100 ms, giving asynchronous work time to post.
     */
    private fun settle(until: () -> Boolean) = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return@repeat
        Thread.sleep(100)
    }

    // The notification carries the conversation bubble; its message holds the text.
    private fun posted(): String {
        settle { manager.allNotifications.isNotEmpty() }
        // Exactly one notification must exist.
        val posted = manager.allNotifications.single()
        // Every reminder carries a bubble that opens the app's content.
        assertEquals(com.syvarix.pusula.NotificationBubbleActivity::class.java.name, shadowOf(posted.bubbleMetadata!!.intent).savedIntent.component!!.className)
        // A messaging-style notification yields its single message text, and any other
        // notification falls back to the title extra.
        return (NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted)?.messages?.single()?.text
            ?: posted.extras.getCharSequence("android.title")).toString()
    }

    @Test
    fun aReviewReminderIsPostedOnceItsTimeHasComeWithoutTheDecisionsTextAndNotNowClosesIt() = runBlocking {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        app.repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz")))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        app.repository.dispatch(UiCommand.SaveDecision(DecisionDraft("d1", title = "Ev almak", reviewAt = System.currentTimeMillis() + 1_000)))
        // The decision's review time produces the only scheduled alarm.
        val review = alarms.scheduledAlarms.single()
        // Waiting 1.2 s moves the clock past the review time set one second ahead, so the fired
        // alarm finds the decision due.
        Thread.sleep(1_200)
        alarms.fireAlarm(review)
        val message = posted()
        // The text opens with the review prompt and must not contain the title. The extras are
        // checked as well, so the title appears nowhere in the notification.
        assertTrue(message, message.startsWith("Karara tekrar bak") && "Ev almak" !in message)
        assertTrue(manager.allNotifications.single().extras.toString(), "Ev almak" !in manager.allNotifications.single().extras.toString())
        // Sending the "Şimdi değil" action must remove the notification.
        manager.allNotifications.single().actions.single { it.title == "Şimdi değil" }.actionIntent.send()
        settle { manager.allNotifications.isEmpty() }
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun theWeeklyInvitationIsScheduledWhenTurnedOnAndPostedWhenItsAlarmFires() = runBlocking {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        app.repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz")))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Counts the alarms first, so the check isolates the one alarm that switching reminders on
        // adds.
        val before = alarms.scheduledAlarms.size
        app.repository.dispatch(UiCommand.DecisionReminders(true))
        assertTrue(DecisionNotifications.discoveryEnabled(app))
        assertEquals(before + 1, alarms.scheduledAlarms.size)
        // The newest alarm is the one fired as the invitation.
        val invitation = alarms.scheduledAlarms.last()
        alarms.fireAlarm(invitation)
        val message = posted()
        assertTrue(message, message.startsWith("Bu hafta bir karar var mı?"))
    }
}
