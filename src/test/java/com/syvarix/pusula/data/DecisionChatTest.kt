/*
 * Tests the decision chat and the weekly decision invitation. The chat test runs the repository
 * against the local stub server and expects a candidate only after a follow-up question has been
 * answered. The policy test traces the next invitation time and its due check over calendar days
 * in one fixed zone.
 */
package com.syvarix.pusula.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.DecisionMessage
import com.syvarix.pusula.domain.DecisionReminderPolicy
import com.syvarix.pusula.stubs.PrivateServer
import com.syvarix.pusula.ui.UiCommand
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DecisionChatTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    @Test
    fun onlineChatAsksFirstThenOffersACandidate() = runBlocking {
        // The stub server serves TLS from the keystore under target; the finally block stops it
        // even when an assertion fails.
        val server = PrivateServer("secret", File("target/stub-tls.p12"), "pusula-stub").start()
        try {
            // Points the repository's sync connection at the stub, which the decision request then
            // uses.
            app.repository.dispatch(UiCommand.ConfigureSync(server.endpoint, "secret"))
            val first = listOf(DecisionMessage("user", "İş değiştirmek"))
            // A single user message yields no candidate yet.
            assertNull(app.repository.askDecision(first).candidateTitle)
            // After the assistant's question and a user reply, the title comes from the first user
            // message and the reason from the latest one.
            val second = app.repository.askDecision(first + DecisionMessage("assistant", "Neden?") + DecisionMessage("user", "Yol çok uzun"))
            assertEquals("İş değiştirmek", second.candidateTitle)
            assertEquals("Yol çok uzun", second.candidateReason)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theWeeklyInvitationWaitsSevenCalendarDays() {
        val zone = "Europe/Istanbul"
        fun at(day: Int, hour: Int) = LocalDate.of(2026, 1, day).atTime(hour, 0).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
        // With no earlier invitation (0), at 10:00 the next invitation is 19:00 the same day.
        assertEquals(at(5, 19), DecisionReminderPolicy.nextDiscoveryAt(at(5, 10), 0, zone))
        // At 20:00, 19:00 has passed that day, so it moves to 19:00 the next day.
        assertEquals(at(6, 19), DecisionReminderPolicy.nextDiscoveryAt(at(5, 20), 0, zone))
        // After an invitation at 23:00 on day 5, the next is 19:00 on day 12: seven calendar days
        // after that day, not seven days after the hour.
        assertEquals(at(12, 19), DecisionReminderPolicy.nextDiscoveryAt(at(6, 10), at(5, 23), zone))
        // From 19:00 on day 5, 23:00 on day 11 is still not due while midnight starting day 12 is,
        // so dueness changes at the day boundary.
        assertFalse(DecisionReminderPolicy.discoveryDue(at(11, 23), at(5, 19), zone))
        assertTrue(DecisionReminderPolicy.discoveryDue(at(12, 0), at(5, 19), zone))
    }
}
