/*
 * Defines the complete, closed set of immutable command values that UI code builds and hands on to
 * be carried out. Because the interface is sealed, a Kotlin `when` over UiCommand can be checked
 * for exhaustiveness, so adding a subtype makes such branches fail to compile until they handle
 * it. Commands with a payload are data classes, so they compare by value, while the payload-free
 * ones are data objects.
 */
package com.syvarix.pusula.ui

import com.syvarix.pusula.data.FeedbackDraft
import com.syvarix.pusula.domain.BadHabitVersion
import com.syvarix.pusula.domain.DecisionDraft
import com.syvarix.pusula.domain.Dimension
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.LifeArea
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.Project
import com.syvarix.pusula.domain.ProjectProgress
import com.syvarix.pusula.domain.RecoveryStep
import com.syvarix.pusula.domain.RelationRuleVersion
import com.syvarix.pusula.domain.RouteStart
import com.syvarix.pusula.domain.ScheduleVersion
import java.util.UUID

// Actions the UI can issue.
sealed interface UiCommand {
    data class RecordGood(val habitId: String) : UiCommand
    /**
     * Both record commands default note to an empty string, so callers may omit it.
     */
    data class RecordAvoidance(val habitId: String, val note: String = "") : UiCommand
    data class RecordBad(val habitId: String, val note: String = "") : UiCommand
    data class UndoBad(val eventId: String) : UiCommand
    data class StartRoute(val start: RouteStart) : UiCommand
    data class Complete(val opportunityId: String) : UiCommand
    data class Recover(val stepId: String, val triggerEventId: String) : UiCommand
    data class Contact(val areaId: String) : UiCommand
    /**
     * requestId is drawn from UUID.randomUUID() each time the constructor runs without one, so two
     * AddHistorical values built separately with the same fields are not equal, while copy() keeps
     * the existing requestId.
     */
    data class AddHistorical(
        val kind: EventKind,
        val targetId: String,
        val occurredAt: Long,
        val reason: String,
        val title: String = "",
        val score: Int = 0,
        val dimensions: List<String> = emptyList(),
        val requestId: String = UUID.randomUUID().toString()
    ) : UiCommand
    /**
     * Unlike AddHistorical, requestId has no default here and must be supplied by the caller.
     */
    data class CorrectHistorical(val eventId: String, val occurredAt: Long, val reason: String, val requestId: String) : UiCommand
    data class CancelHistorical(val eventId: String, val reason: String) : UiCommand
    data class ArchiveHabit(val habitId: String) : UiCommand
    data class SaveProfile(val profile: Profile) : UiCommand
    data class SaveDecision(val draft: DecisionDraft) : UiCommand
    data class AddProgress(val progress: ProjectProgress) : UiCommand
    data class Reflect(val eventId: String, val note: String, val revisit: Boolean, val cost: String, val alternative: String) : UiCommand
    data class SaveDimension(val dimension: Dimension) : UiCommand
    data class SaveLifeArea(val area: LifeArea) : UiCommand
    data class SaveRule(val rule: RelationRuleVersion) : UiCommand
    data class SaveProject(val project: Project) : UiCommand
    data class SaveGoodHabit(val habit: Habit, val schedule: ScheduleVersion) : UiCommand
    /**
     * recovery may be null; recordFirst is a plain flag passed along with the habit and its
     * version.
     */
    data class SaveBadHabit(val habit: Habit, val version: BadHabitVersion, val recovery: RecoveryStep?, val recordFirst: Boolean) : UiCommand
    data class RecordSingleBehavior(val title: String, val score: Int, val dimensions: List<String>, val note: String) : UiCommand
    /**
     * As data objects, these commands are single shared instances that carry no payload.
     */
    data object RequestNotifications : UiCommand
    data class DecisionReminders(val enabled: Boolean) : UiCommand
    data class SubmitFeedback(val draft: FeedbackDraft) : UiCommand
    data object RefreshFeedback : UiCommand
    data class RetryFeedback(val id: String) : UiCommand
    data class SetDiagnostics(val enabled: Boolean) : UiCommand
    data object ClearDiagnostics : UiCommand
    data object SyncNow : UiCommand
    /**
     * The generated data-class toString includes both endpoint and token.
     */
    data class ConfigureSync(val endpoint: String, val token: String) : UiCommand
}
