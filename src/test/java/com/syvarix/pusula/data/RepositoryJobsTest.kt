/*
 * Runs each job as a sequence of commands and checks the resulting state through the engine. Every
 * test first saves a profile in UTC, tracking since a day ago, and a body dimension. Commands go
 * through dispatch, and state() reads the repository snapshot after them. The tests cover
 * good-habit completion and undo, bad habits with a rule and recovery, and historical entries with
 * corrections. They also cover life-area contact, project progress, decision revisions, and route
 * points with overview and future stories.
 */
package com.syvarix.pusula.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.AlarmLevel
import com.syvarix.pusula.domain.BadHabitVersion
import com.syvarix.pusula.domain.DecisionDraft
import com.syvarix.pusula.domain.DecisionStatus
import com.syvarix.pusula.domain.Dimension
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.LifeArea
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.Project
import com.syvarix.pusula.domain.ProjectProgress
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.RecoveryStep
import com.syvarix.pusula.domain.RelationRuleVersion
import com.syvarix.pusula.domain.ScheduleVersion
import com.syvarix.pusula.ui.UiCommand
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The jobs as the app runs them: commands through the repository, state replayed from the database. */
@RunWith(AndroidJUnit4::class)
class RepositoryJobsTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()
    private val repository = app.repository
    /**
     * Computed once for each test instance: 24 hours before it is built, used as creation and
     * start times.
     */
    private val dayAgo = System.currentTimeMillis() - 86_400_000L

    /**
     * Commands are dispatched in order; later ones, like RecordBad after SaveRule, depend on the
     * earlier ones.
     */
    private fun run(vararg commands: UiCommand) = runBlocking { commands.forEach { repository.dispatch(it) } }
    private fun state() = runBlocking { repository.snapshot() }

    /**
     * The UTC zone keeps the day boundaries in the engine independent of the machine's zone.
     */
    private fun profile() = run(UiCommand.SaveProfile(Profile("me", "Deniz", timeZone = "UTC", trackingStartedAt = dayAgo)), UiCommand.SaveDimension(Dimension("body", "Beden")))

    @Test
    fun goodHabitOpportunityIsCompletedAndSurvivesReload() {
        profile()
        val habit = Habit("walk", "Yürüyüş", HabitKind.GOOD, listOf("body"), createdAt = dayAgo)
        // Closing minute 1439 is 23:59, so the slot stays open for the rest of the UTC day the
        // test runs in.
        run(UiCommand.SaveGoodHabit(habit, ScheduleVersion("s1", "walk", dayAgo, closingMinutes = listOf(1439))))
        val now = System.currentTimeMillis()
        // Exactly one open opportunity must exist today; single() fails otherwise.
        val open = PusulaEngine.opportunities(state(), PusulaEngine.today(state(), now), now).single { it.status == OpportunityStatus.OPEN }
        run(UiCommand.Complete(open.id))
        // The state is rebuilt straight from the stored records, bypassing the repository's
        // snapshot, to prove the completion was persisted.
        val reloaded = RecordCodec.state(runBlocking { repository.db.records().all() })
        assertEquals(listOf(EventKind.GOOD_COMPLETION), reloaded.events.map { it.kind })
        assertEquals(OpportunityStatus.COMPLETED, PusulaEngine.opportunities(reloaded, open.day, System.currentTimeMillis()).single().status)
        assertEquals("Deniz", reloaded.profile.name)
        // The undo bar takes the completion back and the slot opens again.
        run(UiCommand.UndoBad(reloaded.events.single().id))
        // The same slot is open again after the undo.
        assertEquals(OpportunityStatus.OPEN, PusulaEngine.opportunities(state(), open.day, System.currentTimeMillis()).single().status)
    }

    @Test
    fun badHabitRaisesItsAlarmThroughARuleAndRecovers() {
        profile()
        val coffee = Habit("coffee", "Kahve", HabitKind.BAD, createdAt = dayAgo)
        val smoke = Habit("smoke", "Sigara", HabitKind.BAD, createdAt = dayAgo, recoveryStepId = "breath")
        // Coffee has alarm threshold 5, while smoke has threshold 1 and a recovery step. Rule r1
        // links coffee to smoke. Coffee is recorded before smoke, so the smoke event can match the
        // rule.
        run(
            UiCommand.SaveBadHabit(coffee, BadHabitVersion("b0", "coffee", dayAgo, alarmThreshold = 5), null, false),
            UiCommand.SaveBadHabit(smoke, BadHabitVersion("b1", "smoke", dayAgo, alarmThreshold = 1), RecoveryStep("breath", "smoke", "Nefes"), true),
            UiCommand.SaveRule(RelationRuleVersion("r1", "r", "coffee", "smoke", 60, 2.0, dayAgo)),
            UiCommand.RecordBad("coffee"),
            UiCommand.RecordBad("smoke"),
        )
        val latest = state().events.last { it.habitId == "smoke" }
        val effect = PusulaEngine.badEffect(state(), latest.id)!!
        // The smoke event's effect lists r1 as its matched rule.
        assertEquals(listOf("r1"), effect.matchedRuleIds)
        // With threshold 1, the single smoke occurrence raises the alarm to HIGH.
        assertEquals(AlarmLevel.HIGH, PusulaEngine.badPeriod(state(), "smoke", System.currentTimeMillis())!!.alarm)
        // Recovering with the step and the smoke event's id adds a RECOVERY as the newest event.
        run(UiCommand.Recover("breath", latest.id))
        assertEquals(EventKind.RECOVERY, state().events.last().kind)
        // The quick undo takes the last occurrence back.
        run(UiCommand.RecordAvoidance("coffee"))
        run(UiCommand.UndoBad(state().events.last().id))
        // After undo no active avoidance remains, though the earlier events stay.
        assertTrue(PusulaEngine.activeEvents(state()).none { it.kind == EventKind.BAD_AVOIDANCE })
    }

    @Test
    fun historySingleBehaviourAndReflectionAreRecorded() {
        profile()
        run(UiCommand.SaveGoodHabit(Habit("read", "Okuma", createdAt = dayAgo), ScheduleVersion("s2", "read", dayAgo, closingMinutes = listOf(1439))))
        run(UiCommand.RecordSingleBehavior("Yardım", 6, listOf("body"), ""))
        // The single behaviour keeps its personal score of 6.
        assertEquals(6, state().events.single { it.kind == EventKind.SINGLE_BEHAVIOR }.personalScore)
        val past = System.currentTimeMillis() - 3_600_000L
        // The historical entry gets requestId h1 so later corrections can refer to it.
        run(UiCommand.AddHistorical(EventKind.GOOD_COMPLETION, "read", past, "Kaydetmeyi unuttum", requestId = "h1"))
        // Correcting h1 under the new id h2 moves the event one minute earlier.
        run(UiCommand.CorrectHistorical("h1", past - 60_000, "Saati yanlış seçtim", "h2"))
        val corrected = PusulaEngine.activeEvents(state()).single { it.habitId == "read" }
        assertEquals(past - 60_000, corrected.occurredAt)
        // Cancelling h2, the latest correction, leaves no active read event.
        run(UiCommand.CancelHistorical("h2", "Yanlış kaydettim"))
        assertTrue(PusulaEngine.activeEvents(state()).none { it.habitId == "read" })
        assertEquals(
            "Düzeltme nedenini yaz (en fazla 2000 karakter).",
            assertThrows(IllegalArgumentException::class.java) { run(UiCommand.AddHistorical(EventKind.GOOD_COMPLETION, "read", past, " ")) }.message,
        )
    }

    @Test
    fun lifeAreaContactAndProjectProgressShow() {
        profile()
        run(
            UiCommand.SaveLifeArea(LifeArea("mom", "Annem", targetFrequency = 2, trackedSince = dayAgo)),
            UiCommand.Contact("mom"),
            UiCommand.SaveProject(Project("p", "Ev", dayAgo)),
            UiCommand.AddProgress(ProjectProgress("g1", "p", System.currentTimeMillis(), "Boya", minutes = 45)),
        )
        val summary = PusulaEngine.lifeAreaSummary(state(), "mom", System.currentTimeMillis())
        // One contact is counted, and the contact was made today, so zero days have passed.
        assertEquals(1, summary.actualContacts)
        assertEquals(0L, summary.daysSinceContact)
        assertEquals(45, state().progress.single().minutes)
    }

    @Test
    fun decisionsAreRevisedAndInvalidDraftsRefused() {
        profile()
        run(UiCommand.SaveDecision(DecisionDraft("d1", title = "Taşınmak")))
        // The second save names revision 1 and leaves the decision at revision 2.
        run(UiCommand.SaveDecision(DecisionDraft("d1", 1, "Taşınmak", DecisionStatus.DECIDED, outcome = "Evet")))
        assertEquals(2, state().decisions.single().revision)
        assertEquals(
            "Bu karar değişti veya zaten kaydedildi. Listeyi yeniden aç.",
            assertThrows(IllegalArgumentException::class.java) { run(UiCommand.SaveDecision(DecisionDraft("d1", 1, "Taşınmak"))) }.message,
        )
    }

    @Test
    fun routeOverviewAndFuturesFollowTheRecords() {
        profile()
        run(
            UiCommand.SaveGoodHabit(Habit("walk", "Yürüyüş", HabitKind.GOOD, listOf("body"), createdAt = dayAgo), ScheduleVersion("s1", "walk", dayAgo, closingMinutes = listOf(1439))),
            UiCommand.RecordGood("walk"),
            UiCommand.RecordSingleBehavior("Tatlı", -4, listOf("body"), ""),
        )
        val now = System.currentTimeMillis()
        val today = PusulaEngine.today(state(), now)
        val point = PusulaEngine.routes(state(), today, today, now).single { it.dimensionId == "body" }
        // The good completion in body counts 1.0, and the -4 single behaviour counts -0.4, i.e. -4
        // / 10.
        assertEquals(1.0, point.goodActual, 1e-9)
        assertEquals(-0.4, point.badActual, 1e-9)
        // The point's evidence is exactly the two recorded events.
        assertEquals(state().events.map { it.id }.toSet(), point.evidenceIds.toSet())
        val overview = com.syvarix.pusula.domain.overview(state(), listOf(point), today, today, now)
        assertEquals(2, overview.records)
        val stories = PusulaEngine.futureStories(state(), now, "walk")
        // Six stories come back for walk, each starting with the profile name.
        assertEquals(6, stories.size)
        assertTrue(stories.all { it.text.startsWith("Deniz,") })
    }
}
