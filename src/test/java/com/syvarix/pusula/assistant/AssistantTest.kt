/*
 * Exercises the day assistant end to end against the shared application. The first test grants
 * notification, usage and location access, sets the sleep window well away from now and backdates
 * consent three hours. It then feeds the shadow usage manager one screen-off/on pair and the
 * location service one fix, collects, and refreshes. It expects one question for that screen-off
 * window, tagged with the rounded place and announced by a notification. The answer is then
 * undone, answered again, edited into two entries, one deleted, and the journal cleared in two
 * steps. The second test shows that an unknown older database file leads to a fresh start.
 */
package com.syvarix.pusula.assistant

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.collection.CollectionSource
import com.syvarix.pusula.collection.LocationCollectionService
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.ui.UiCommand
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AssistantTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()
    private val assistant = app.assistant

    @Test
    fun aScreenOffWindowIsAskedWithItsPlaceAnsweredUndoneEditedDeletedAndCleared() = runBlocking {
        // Without this grant the question notification read further down could not be posted.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        app.repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz")))
        // The usage-stats app op is allowed for this package so the shadow usage events added
        // below can be read.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        app.collection.enable(CollectionSource.USAGE, true)
        val now = System.currentTimeMillis()
        // Sleep starts ten hours from now, so the present is not quiet time.
        val local = Instant.ofEpochMilli(now).atZone(ZoneId.of(assistant.zone))
        // Local minute of day, e.g. 14:20 gives 14 * 60 + 20 = 860.
        val minute = local.hour * 60 + local.minute
        // With 860, sleep = 1460 % 1440 = 20 (00:20) and wake = 1580 % 1440 = 140 (02:20); the
        // modulo wraps the window past midnight.
        assistant.configure(enabled = true, sleep = (minute + 600) % 1_440, wake = (minute + 720) % 1_440)
        // As if the source and the assistant had been switched on three hours ago.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        app.collection.enable(CollectionSource.LOCATION, true)
        // The source consent times are backdated. Collection drops samples observed before
        // consent, so otherwise the 90-minute-old screen event and the 100-minute-old fix would be
        // lost.
        app.getSharedPreferences("collection", Context.MODE_PRIVATE).edit().putLong("since:USAGE", now - 3 * 3_600_000L).putLong("since:LOCATION", now - 3 * 3_600_000L).commit()
        // The assistant's own start is moved back by the same three hours, so the window that
        // began ninety minutes ago falls after it.
        assistant.dao.settings(assistant.config().copy(startedAt = now - 3 * 3_600_000L))
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Screen off ninety minutes ago and back on five minutes ago form the window the question
        // must ask about; its start is asserted below.
        usage.addEvent("android", now - 90 * 60_000L, UsageEvents.Event.SCREEN_NON_INTERACTIVE)
        usage.addEvent("android", now - 5 * 60_000L, UsageEvents.Event.SCREEN_INTERACTIVE)
        // A fix ten minutes before the screen went off, as the location service saves it.
        Robolectric.buildService(LocationCollectionService::class.java).create().get()
            .onLocationChanged(Location("gps").apply { latitude = 41.0123; longitude = 28.9876; time = now - 100 * 60_000L })
        // Polls up to 50 × 100 ms = 5 s until a location sample is in the store, so the collection
        // below does not run before the fix is saved.
        repeat(50) { if (app.collection.db.samples().recent(0, 10).none { it.kind == "location" }) Thread.sleep(100) }
        app.collection.collect(foreground = true)
        assistant.refresh()

        val question = assistant.ui.value.question!!
        assertEquals(now - 90 * 60_000L, question.startAt)
        assertEquals("41.01:28.99", question.place)
        // single() also proves exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val message = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted)!!.messages.last().text.toString()
        assertTrue(message, message.contains("Gününle ilgili kısa bir soru"))

        // Answering removes the open question and adds one journal entry with the given activity.
        assistant.answer(question.id, "Yürüyüş")
        assertNull(assistant.ui.value.question)
        assertEquals(listOf("Yürüyüş"), assistant.ui.value.entries.map { it.activity })
        // Undo brings back the same question id and empties the journal, so it can be answered
        // again.
        assistant.undo(question.id)
        assertEquals(question.id, assistant.ui.value.question?.id)
        assertTrue(assistant.ui.value.entries.isEmpty())

        assistant.answer(question.id, "Yürüyüş")
        val entry = assistant.ui.value.entries.single()
        // The edit adds a second activity starting thirty minutes into the entry and leaves two
        // entries. They are sorted before the comparison so their order does not matter.
        assistant.edit(entry.id, "Yürüyüş", entry.startAt, entry.endAt, entry.startAt + 30 * 60_000L, "Yemek")
        assertEquals(listOf("Yemek", "Yürüyüş"), assistant.ui.value.entries.map { it.activity }.sorted())
        // A deleted entry leaves the journal at once.
        assertNull(assistant.deleteDayEntry(assistant.ui.value.entries.single { it.activity == "Yemek" }.id))
        assertEquals(listOf("Yürüyüş"), assistant.ui.value.entries.map { it.activity })
        // Clearing with answers = false keeps the one journal entry, while the default clear
        // empties it.
        assistant.clear(answers = false)
        assertEquals(1, assistant.ui.value.entries.size)
        assistant.clear()
        assertTrue(assistant.ui.value.entries.isEmpty())
    }

    @Test
    fun aJournalKeptByAnEarlierVersionOpensAfreshInsteadOfFailing() = runBlocking {
        // A bare SQLite file with user_version 3 and no tables is written where the assistant
        // keeps its journal. Refresh must then show the first-run status instead of throwing.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("day-assistant.db").apply { parentFile!!.mkdirs() }, null).use { it.version = 3 }
        assistant.refresh()
        assertEquals("Gününü kısa sorularla öğrenmeye başlayabiliriz.", assistant.ui.value.status)
    }
}
