/*
 * Runs the conversation-question flow under Robolectric against a local TLS stub server. A
 * question is fetched, notified with a bubble and answered, and free messages get replies. The
 * tests also show that local-only mode routes through the local office store, that malformed
 * server answers are refused, and that the notification policy honours quiet hours and expiry.
 * Each test saves the connection settings it needs before building a client from them.
 */
package com.syvarix.pusula.questions

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.data.PrivateConnection
import com.syvarix.pusula.stubs.PrivateServer
import com.syvarix.pusula.transfer.LocalOffice
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OfficeTest {
    /**
     * The stub is started for each test instance with the same secret the tests save, and stopped
     * after each test.
     */
    private val server = PrivateServer("secret", File("target/stub-tls.p12"), "pusula-stub").start()
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    @After
    fun stop() = server.stop()

    @Test
    fun aQuestionArrivesIsNotifiedOnceAndItsReplyReachesTheOffice() {
        // Points the connection at the stub with its secret, so clients built afterwards talk to
        // it.
        PrivateConnection(app).save(server.endpoint, "secret")
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Turns on questions and notifications. A quiet span from 0 to 0 still lets the
        // notification below be posted. commit writes synchronously, so the refresh sees these
        // values.
        app.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true).putBoolean("notify", true).putInt("quiet_start", 0).putInt("quiet_end", 0).commit()
        val id = server.ask("Bugün nasılsın?")
        // Refresh returns the new question and posts exactly one notification, which single()
        // checks below.
        assertEquals(listOf(id), QuestionDelivery.refresh(app).map { it.id })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The office's bubble opens the inbox.
        val bubble = shadowOf(notifications.allNotifications.single().bubbleMetadata!!.intent).savedIntent
        assertEquals(QuestionInboxActivity::class.java.name, bubble.component!!.className)
        // A new client built from the saved connection sees the inbox empty once the reply is
        // sent.
        val client = QuestionClient.connected(PrivateConnection(app))
        client.reply(id, "İyiyim")
        assertTrue(client.inbox().isEmpty())
        // Each message carries a client-chosen UUID, so its reply can be found by id.
        val message = UUID.randomUUID().toString()
        client.sendMessage(message, "Yarın görüşelim mi?")
        server.replyNewest("Olur.")
        assertEquals("Olur.", client.messages().single { it.id == message }.reply)
    }

    @Test
    fun localOnlyModeAnswersThroughTheLocalOffice() {
        // A blank endpoint and secret put the client in local-only mode.
        PrivateConnection(app).save("", "")
        val client = QuestionClient.connected(PrivateConnection(app))
        val message = UUID.randomUUID().toString()
        client.sendMessage(message, "Rapor hazır mı?")
        // No office answers locally, so the message stays without a reply.
        assertEquals(null, client.messages().single { it.id == message }.reply)
        // A question brought in by an imported package.
        val id = UUID.randomUUID().toString()
        // Writing under office.questions, with an expiry an hour ahead, makes the question appear
        // in the inbox.
        LocalOffice.put(app, "office.questions/$id", buildJsonObject { put("id", id); put("question", "Toplantı saat kaçta?"); put("expiresAt", System.currentTimeMillis() + 3_600_000) })
        assertEquals(listOf(id), client.inbox().map { it.id })
        client.reply(id, "Onda")
        assertTrue(client.inbox().isEmpty())
    }

    @Test
    fun aServerReplyThatDoesNotMatchIsRefused() {
        val id = UUID.randomUUID().toString()
        // The lambda is the client's transport and returns a fixed body for every call. A reply
        // answered with status cancelled throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { QuestionClient { _, _, _ -> """{"id":"$id","status":"cancelled"}""" }.reply(id, "Tamam") }
        val question = """{"id":"$id","question":"Ne zaman?","expiresAt":1}"""
        // An inbox that lists the same question twice is refused.
        assertThrows(IllegalArgumentException::class.java) { QuestionClient { _, _, _ -> """{"questions":[$question,$question]}""" }.inbox() }
        // So is a question whose id is the short string 7, unlike the UUIDs used elsewhere.
        assertThrows(IllegalArgumentException::class.java) { QuestionClient { _, _, _ -> """{"questions":[{"id":"7","question":"Ne zaman?","expiresAt":1}]}""" }.inbox() }
    }

    @Test
    fun quietHoursWrapMidnightAndExpiredQuestionsStaySilent() {
        val zone = ZoneId.systemDefault()
        // Builds hours on a fixed day in the system zone, so the wall-clock hours stay the same
        // whatever the machine's zone is.
        fun at(hour: Int) = LocalDate.of(2026, 3, 2).atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
        val later = at(23) + 86_400_000L
        // With quiet hours from 22:00 to 08:00, 23:00 and 07:00 are silent while 08:00 is not, so
        // the end of the span is exclusive.
        assertFalse(QuestionPolicy.canNotify(true, true, at(23), later, 22 * 60, 8 * 60))
        assertFalse(QuestionPolicy.canNotify(true, true, at(7), later, 22 * 60, 8 * 60))
        assertTrue(QuestionPolicy.canNotify(true, true, at(8), later, 22 * 60, 8 * 60))
        // A question that expires at the current moment is not notified.
        assertFalse(QuestionPolicy.canNotify(true, true, at(12), at(12), 22 * 60, 8 * 60))
        // With the second flag off, nothing is notified, even outside quiet hours.
        assertFalse(QuestionPolicy.canNotify(true, false, at(12), later, 22 * 60, 8 * 60))
        // A blank reply and a reply of 2,001 characters are both invalid.
        assertFalse(QuestionPolicy.validReply("  "))
        assertFalse(QuestionPolicy.validReply("a".repeat(2_001)))
    }
}
