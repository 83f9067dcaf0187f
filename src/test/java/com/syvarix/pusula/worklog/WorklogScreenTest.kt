/*
 * Imports a desktop worklog through the document picker and checks its preview, acceptance and
 * deletion. It builds a WorkData with one source and one activity a minute long and encodes it. It
 * then wraps it in a WorkEnvelope that carries the SHA-256 of that inner JSON, and makes
 * Robolectric's content resolver serve the result at a document URI. The picker request is
 * answered with that URI and "Kabul et" is tapped, after which one active minute must show. After
 * deleting, no "Pusula: aktif" text may remain.
 */
package com.syvarix.pusula.worklog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.WorkActivity
import com.syvarix.pusula.domain.WorkData
import com.syvarix.pusula.domain.WorkEnvelope
import com.syvarix.pusula.domain.WorkSource
import com.syvarix.pusula.domain.Worklog
import com.syvarix.pusula.ui.UiCommand
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WorklogScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aPickedPackageIsPreviewedAcceptedAndDeleted() {
        // A profile is saved first; the Development entry is awaited only after it.
        runBlocking { compose.activity.let { (it.application as com.syvarix.pusula.PusulaApplication).repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz"))) } }
        val now = System.currentTimeMillis()
        val source = WorkSource(Worklog.sha256("s"), "codex", "Pusula", "ok", count = 1)
        // The activity runs from 120_000 ms ago to 60_000 ms ago, a span of 60_000 ms. That is the
        // "aktif 1 dk" awaited after acceptance.
        val data = WorkData("laptop", now - 1_000, listOf(source), activity = listOf(WorkActivity(Worklog.sha256("a"), now - 120_000, now - 60_000, "Code", "codex", source.id, false)))
        val inner = Worklog.json.encodeToString(data)
        // The hash is taken over the inner string exactly as encoded, and that same string is
        // embedded, so the envelope's hash and body agree.
        val text = Worklog.json.encodeToString(WorkEnvelope("pusula-worklog", 1, Worklog.sha256(inner), inner))
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aworklog.json")
        // The supplier is called per read, so each open gets a fresh stream over the same text.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { text.byteInputStream() }

        waitFor("Development")
        compose.onNodeWithText("Development").performClick()
        compose.onNodeWithText("Çalışma günlüğüm").performClick()
        compose.onNodeWithText("Masaüstü dosyasını içe aktar").performClick()
        // Takes the request the import button started and answers it with RESULT_OK and the URI,
        // as the picker would.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Kabul et")
        compose.onNodeWithText("Kabul et").performClick()
        waitFor("Pusula: aktif 1 dk")
        // The delete button may lie below the visible part of the list, so the scrollable node is
        // scrolled to it before the click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Çalışma günlüğünü sil"))
        compose.onNodeWithText("Çalışma günlüğünü sil").performClick()
        // "Sil" confirms the deletion; the wait below then requires every "Pusula: aktif" line to
        // vanish.
        compose.onNodeWithText("Sil").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Pusula: aktif", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}
