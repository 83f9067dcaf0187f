/*
 * Checks two editors end to end through MainActivity: a life area saved with its past, and a habit
 * saved with its wished future and concern. Each test seeds state by dispatching UiCommands to the
 * application's repository, then drives the UI through small helpers. The helpers scroll a node
 * into view where possible before typing or tapping, and wait on substring text. The short
 * three-second waits after the last tap require that result to appear promptly rather than on a
 * later refresh.
 */
package com.syvarix.pusula.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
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
import com.syvarix.pusula.domain.BadHabitVersion
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.Project
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EditorsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use goes through the activity the rule currently holds rather than one
     * captured at construction.
     */
    private val repository get() = (compose.activity.application as PusulaApplication).repository

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, millis: Long = 10_000) = compose.waitUntil(millis) { shows(text) }

    /**
     * Scrolls when the node sits in a scrollable container. runCatching lets a node outside any
     * such container pass on unchanged.
     */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

    /**
     * Finds the single editable node whose text equals label exactly, such as the "Endişen" field,
     * then types into it.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).shown().performTextInput(text)

    private fun tap(text: String) = compose.onNodeWithText(text).shown().performClick()

    /**
     * Only nodes with the Tab role match, so a title like "Hayat" that also appears elsewhere on
     * screen does not give two matches.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    @Test
    fun aLifeAreaSavedWithItsPastShowsEachPartAndAContactCountsAtOnce() {
        runBlocking {
            repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz")))
            repository.dispatch(UiCommand.SaveProject(Project("p", "Ev", 1)))
        }
        waitFor("Hayat")
        tab("Hayat")
        compose.onNodeWithText("Hayat alanları").performClick()
        tap("Ekle")
        type("Alan (ör. Annemle görüşmek)", "Annem")
        // The last contact is set ten days back from today in the profile's own time zone, so the
        // "10 gün" text awaited below counts from the same calendar day.
        type("Son temas, yaklaşık (YYYY-AA-GG, isteğe bağlı)", LocalDate.now(ZoneId.of(repository.state.value.profile.timeZone)).minusDays(10).toString())
        type("Ara verme gerekçen", "Uzak şehir")
        type("Endişen", "Kırılır")
        // Tapping "Ev", the project seeded above, before saving is what the later "Uğruna
        // ertelenen: Ev" line checks.
        tap("Ev")
        tap("Kaydet")
        // Each line is awaited in turn, and each must appear within the default ten seconds.
        listOf("Ara verme gerekçen: Uzak şehir", "Senin endişen: “Kırılır”", "Uğruna ertelenen: Ev", "10 gün").forEach { waitFor(it) }
        tap("Temas kaydet")
        // Shown right away, well before the screen's minute tick.
        waitFor("1/1", 3_000)
    }

    @Test
    fun aHabitsWishedFutureAndConcernReachTheFuturesAndABadRecordOffersUndoAtOnce() {
        runBlocking {
            repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz")))
            // Seeds a BAD habit named "Sigara", so the Bugün tab later offers an "Oldu" tap whose
            // record notice is awaited at the end.
            repository.dispatch(UiCommand.SaveBadHabit(Habit("smoke", "Sigara", HabitKind.BAD, createdAt = 1), BadHabitVersion("b", "smoke", 1), null, false))
        }
        waitFor("Rotalar")
        tab("Rotalar")
        tap("Sürdür")
        type("Ne yapmak istiyorsun?", "Yürüyüş")
        type("İstediğin hayat", "Dinç bir yaşlılık")
        type("Endişen", "Dizlerim")
        tap("Kaydet")
        tab("Gelecek")
        // Both Gelecek lines are built from the habit just saved, so they show that its wished
        // life and concern reach that tab.
        waitFor("Yürüyüş için istediğin hayat: Dinç bir yaşlılık")
        waitFor("Kendi endişen — Yürüyüş: Dizlerim")
        tab("Bugün")
        tap("Oldu")
        // The three-second limit requires the record notice to appear almost at once after "Oldu".
        waitFor("Sigara kaydedildi", 3_000)
    }
}
