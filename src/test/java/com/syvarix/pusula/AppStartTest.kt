/*
 * Drives the real main activity from a cold start through onboarding. It presses the start button
 * ("Başla"), types a name into the field that also shows the name hint ("Adın"), saves, and
 * expects a greeting with that name plus the routes tab.
 */
package com.syvarix.pusula

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchShowsOnboardingThenTheTabs() {
        // The test polls the semantics tree for up to ten seconds, so it does not fail while the
        // first screen is still being composed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Başla")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Başla").performClick()
        // The node must carry a set-text action and the hint text, so a plain label with the same
        // words cannot match.
        compose.onNode(hasSetTextAction() and hasText("Adın")).performTextInput("Deniz")
        compose.onNodeWithText("Kaydet").performClick()
        // Saving is followed by a second wait, because the greeting appears only after the saved
        // profile comes back into the UI.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Merhaba Deniz")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Rotalar").assertIsDisplayed()
    }
}
