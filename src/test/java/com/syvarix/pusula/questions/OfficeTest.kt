package com.syvarix.pusula.questions

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.data.PrivateConnection
import com.syvarix.pusula.stubs.PrivateServer
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OfficeTest {
    private val server = PrivateServer("secret", File("target/stub-tls.p12"), "pusula-stub").start()
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    @After
    fun stop() = server.stop()

    @Test
    fun aQuestionArrivesIsNotifiedOnceAndItsReplyReachesTheOffice() {
        PrivateConnection(app).save(server.endpoint, "secret")
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        app.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true).putBoolean("notify", true).putInt("quiet_start", 0).putInt("quiet_end", 0).commit()
        val id = server.ask("Bugün nasılsın?")
        assertEquals(listOf(id), QuestionDelivery.refresh(app).map { it.id })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)
        val client = QuestionClient.connected(PrivateConnection(app))
        client.reply(id, "İyiyim")
        assertTrue(client.inbox().isEmpty())
        val message = UUID.randomUUID().toString()
        client.sendMessage(message, "Yarın görüşelim mi?")
        server.replyNewest("Olur.")
        assertEquals("Olur.", client.messages().single { it.id == message }.reply)
    }

    @Test
    fun quietHoursWrapMidnightAndExpiredQuestionsStaySilent() {
        val zone = ZoneId.systemDefault()
        fun at(hour: Int) = LocalDate.of(2026, 3, 2).atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
        val later = at(23) + 86_400_000L
        assertFalse(QuestionPolicy.canNotify(true, true, at(23), later, 22 * 60, 8 * 60))
        assertFalse(QuestionPolicy.canNotify(true, true, at(7), later, 22 * 60, 8 * 60))
        assertTrue(QuestionPolicy.canNotify(true, true, at(8), later, 22 * 60, 8 * 60))
        assertFalse(QuestionPolicy.canNotify(true, true, at(12), at(12), 22 * 60, 8 * 60))
        assertFalse(QuestionPolicy.canNotify(true, false, at(12), later, 22 * 60, 8 * 60))
        assertFalse(QuestionPolicy.validReply("  "))
        assertFalse(QuestionPolicy.validReply("a".repeat(2_001)))
    }
}
