/*
 * Tests feedback delivery against the stub server and the local validation rules. A report is kept
 * pending with the client's message while the token is refused. With the right token it is sent
 * and its screenshot path cleared, and a later refresh picks up a server request for more
 * information. Validation is checked for each refused field and for an image whose declared type
 * does not match its bytes.
 */
package com.syvarix.pusula.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.stubs.PrivateServer
import com.syvarix.pusula.ui.UiCommand
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FeedbackTest {
    private val server = PrivateServer("secret", File("target/stub-tls.p12"), "pusula-stub").start()
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()
    /**
     * These bytes are accepted below when declared as image/png and refused as image/jpeg.
     */
    private val png = byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10, 0, 0)

    @After
    fun stop() = server.stop()

    /**
     * The !! fails the test when no stored report has this id.
     */
    private fun report(id: String) = runBlocking { app.repository.db.feedback().find(id)!! }

    @Test
    fun aReportIsSentRefreshedAndKeptWhileTheServerRefuses() = runBlocking {
        val repository = app.repository
        // The wrong token makes the first delivery fail.
        repository.dispatch(UiCommand.ConfigureSync(server.endpoint, "wrong"))
        val id = UUID.randomUUID().toString()
        repository.dispatch(UiCommand.SubmitFeedback(FeedbackDraft(id, "bug", "Uygulama kapandı", 1_000, FeedbackAttachment(png, "image/png"))))
        // A refused token keeps the report pending, with the client's message.
        assertThrows(FeedbackTransportException::class.java) { runBlocking { repository.sendFeedback() } }
        // The failed send leaves the report pending and stores the message shown to the user.
        assertEquals("pending", report(id).deliveryState)
        assertEquals("Erişim anahtarı kabul edilmedi; bildirim telefonunda korundu.", report(id).lastFailure)

        repository.dispatch(UiCommand.ConfigureSync(server.endpoint, "secret"))
        // After the right token is set, the retry command re-queues the report before sending.
        repository.dispatch(UiCommand.RetryFeedback(id))
        repository.sendFeedback()
        assertEquals("sent", report(id).deliveryState)
        // Once delivered, the stored report no longer points at a screenshot file.
        assertNull(report(id).screenshotPath)

        // The stub server sets the ticket to needs_info with one question and two choices.
        server.ticket("needs_info", """{"message":"Hangi ekranda?","questions":[{"topic":"Ekran","question":"Nerede oldu?","choices":["Bugün","Ayarlar"]}]}""")
        // The refresh command pulls the new status and the server's response into the stored
        // report.
        repository.dispatch(UiCommand.RefreshFeedback)
        assertEquals("needs_info", report(id).status)
        // FeedbackQuestions.reply parses that response back into questions with their choices.
        assertEquals(listOf("Bugün", "Ayarlar"), FeedbackQuestions.reply(report(id).response)!!.questions.single().choices)
    }

    @Test
    fun validationRefusesWhatTheServerWouldNot() {
        // Returns the message of the IllegalArgumentException that validate throws for the draft.
        fun message(draft: FeedbackDraft) = assertThrows(IllegalArgumentException::class.java) { FeedbackValidation.validate(draft) }.message
        val id = UUID.randomUUID().toString()
        // In turn: an id that is not a UUID, the type "praise", and text that is blank after
        // trimming are each refused.
        assertEquals("Bildirim kimliği geçersiz.", message(FeedbackDraft("x", "bug", "a", 1)))
        assertEquals("Hata veya öneri türünü seç.", message(FeedbackDraft(id, "praise", "a", 1)))
        assertEquals("Bildirim metni 1–20.000 karakter olmalı.", message(FeedbackDraft(id, "bug", " ", 1)))
        // The declared type must be the one the bytes show.
        assertEquals("Görsel en fazla 5 MiB, PNG, JPEG veya WebP olmalı.", message(FeedbackDraft(id, "bug", "a", 1, FeedbackAttachment(png, "image/jpeg"))))
        // request keeps the matching content type on the screenshot it builds.
        assertEquals("image/png", FeedbackValidation.request(FeedbackDraft(id, "bug", "a", 1, FeedbackAttachment(png, "image/png"))).screenshot!!.contentType)
    }
}
