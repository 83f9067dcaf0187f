/*
 * Drives MainActivity through the guided decision flow. It saves a profile, opens the Hayat tab
 * and starts "+ Konuşarak bulalım". It then answers three prompts in the "Cevabın" field and saves
 * the resulting candidate with one tap. The test passes once a text field holds the first answer
 * and the guide's entry text is gone.
 */
package com.syvarix.pusula.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.Profile
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DecisionScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the whole semantics tree for up to ten seconds until some node contains text as a
     * substring. waitUntil throws when time runs out, and that fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theOfflineGuideLeadsToACandidateThatOpensTheEditorFilledIn() {
        // runBlocking returns only after dispatch returns, so the profile command has been handed
        // over before the Hayat tab is awaited.
        runBlocking { (compose.activity.application as PusulaApplication).repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz"))) }
        waitFor("Hayat")
        compose.onNodeWithText("Hayat").performClick()
        compose.onNodeWithText("+ Konuşarak bulalım").performClick()
        listOf("Taşınmak", "Kirada kalmak ya da ev almak", "Faizler yüksek").forEach { answer ->
            compose.onNode(hasSetTextAction() and hasText("Cevabın")).performTextInput(answer)
            compose.onNodeWithText("Yanıtla").performScrollTo().performClick()
            // Each answer is submitted and the UI settled before the next is typed, so the next
            // round finds the "Cevabın" field again.
            compose.waitForIdle()
        }
        waitFor("Karar adayı")
        compose.onNodeWithText("Tek dokunuşla kaydet").performScrollTo().performClick()
        // Both conditions must hold in the same poll: an editable node shows the first answer, and
        // no node still shows the guide's entry text.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasSetTextAction() and hasText("Taşınmak")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("Konuşarak bulalım")).fetchSemanticsNodes().isEmpty()
        }
    }
}
