/*
 * Pure rules for the layered log: events are trimmed per layer by age and count, UI commands map
 * to log operations, and class names fall into coarse sites. A throwable is reduced to app-only
 * frames (site plus line), which then rebuild a new exception.
 */
package com.syvarix.pusula.data

import com.syvarix.pusula.ui.UiCommand
import java.util.Collections
import java.util.IdentityHashMap

object LayeredLogPolicy {
    const val DAY = 86_400_000L
    const val MAX_BYTES = 4_194_304

    /**
     * Each layer is filtered on its own, kept within its age window and not after now, capped to
     * the last entries in list order, then merged back by sequence. Example: at day 20 a USAGE
     * event from day 5 falls outside 14 days and is dropped, while a CRASH event from day 5 stays.
     */
    internal fun retain(events: List<LayeredLogEvent>, now: Long): List<LayeredLogEvent> =
        LogLayer.entries.flatMap { layer ->
            val days = if (layer == LogLayer.CRASH) 30 else 14
            val max = when (layer) { LogLayer.USAGE -> 4000; LogLayer.SYSTEM -> 1000; LogLayer.CRASH -> 32 }
            events.filter { it.layer == layer && it.at >= now - days * DAY && it.at <= now }.takeLast(max)
        }.sortedBy { it.sequence }

    /**
     * Without an else branch the compiler requires every UiCommand case here; both diagnostics
     * commands share the generic COMMAND operation.
     */
    fun operation(command: UiCommand): LogOperation = when (command) {
        is UiCommand.SaveProfile -> LogOperation.SAVE_PROFILE
        is UiCommand.SaveDimension -> LogOperation.SAVE_DIMENSION
        is UiCommand.SaveGoodHabit, is UiCommand.SaveBadHabit -> LogOperation.SAVE_HABIT
        is UiCommand.SaveRule -> LogOperation.SAVE_RULE
        is UiCommand.SaveLifeArea -> LogOperation.SAVE_AREA
        is UiCommand.SaveProject -> LogOperation.SAVE_PROJECT
        is UiCommand.SaveDecision -> LogOperation.SAVE_DECISION
        is UiCommand.DecisionReminders -> LogOperation.DECISION_REMINDERS
        is UiCommand.AddHistorical -> LogOperation.HISTORICAL_ADD
        is UiCommand.CancelHistorical -> LogOperation.HISTORICAL_CANCEL
        is UiCommand.CorrectHistorical -> LogOperation.HISTORICAL_CORRECT
        is UiCommand.RecordSingleBehavior -> LogOperation.SINGLE_BEHAVIOR
        is UiCommand.RecordGood -> LogOperation.GOOD
        is UiCommand.Complete -> LogOperation.COMPLETE
        is UiCommand.RecordBad -> LogOperation.BAD
        is UiCommand.RecordAvoidance -> LogOperation.AVOIDANCE
        is UiCommand.Reflect -> LogOperation.REFLECT
        is UiCommand.UndoBad -> LogOperation.UNDO
        is UiCommand.Recover -> LogOperation.RECOVER
        is UiCommand.Contact -> LogOperation.CONTACT
        is UiCommand.AddProgress -> LogOperation.PROGRESS
        is UiCommand.StartRoute -> LogOperation.ROUTE_START
        is UiCommand.ArchiveHabit -> LogOperation.ARCHIVE
        is UiCommand.ConfigureSync -> LogOperation.CONFIGURE_SYNC
        is UiCommand.SubmitFeedback -> LogOperation.FEEDBACK_SEND
        is UiCommand.RetryFeedback -> LogOperation.FEEDBACK_RETRY
        UiCommand.RefreshFeedback -> LogOperation.FEEDBACK_REFRESH
        UiCommand.SyncNow -> LogOperation.SYNC
        UiCommand.RequestNotifications -> LogOperation.NOTIFICATION_PERMISSION
        is UiCommand.SetDiagnostics, UiCommand.ClearDiagnostics -> LogOperation.COMMAND
    }

    /**
     * The first matching prefix wins; the data-layer prefixes lack a trailing dot, so nested
     * classes also match.
     */
    fun site(className: String): DiagnosticSite = when {
        className.startsWith("com.syvarix.pusula.domain.") -> DiagnosticSite.ENGINE
        className.startsWith("com.syvarix.pusula.data.PusulaRepository") -> DiagnosticSite.REPOSITORY
        className.startsWith("com.syvarix.pusula.data.RecordCodec") -> DiagnosticSite.CODEC
        className.startsWith("com.syvarix.pusula.data.SyncClient") -> DiagnosticSite.SYNC
        className.startsWith("com.syvarix.pusula.data.Feedback") -> DiagnosticSite.FEEDBACK
        className.startsWith("com.syvarix.pusula.reminders.") -> DiagnosticSite.REMINDERS
        className.startsWith("com.syvarix.pusula.ui.") -> DiagnosticSite.UI
        className.startsWith("com.syvarix.pusula.collection.") -> DiagnosticSite.COLLECTION
        className.startsWith("com.syvarix.pusula.updates.") -> DiagnosticSite.UPDATE
        else -> DiagnosticSite.OTHER
    }

    internal fun frames(error: Throwable?): List<LogFrame> {
        val result = mutableListOf<LogFrame>()
        // An identity set ends the walk if a cause chain loops back.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        // At most four throwables and 24 app-package frames are collected, and line numbers are
        // clamped so negative markers become 0.
        while (current != null && seen.add(current) && seen.size <= 4 && result.size < 24) {
            result += current.stackTrace.filter { it.className.startsWith("com.syvarix.pusula.") }.take(24 - result.size)
                .map { LogFrame(site(it.className), it.lineNumber.coerceIn(0, 100_000)) }
            current = current.cause
        }
        return result
    }

    /**
     * Original class and method names are dropped: each frame becomes class com.syvarix.pusula
     * plus the site's string form, method failure, no file, and the clamped line.
     */
    fun platformFailure(error: Throwable): Throwable = RuntimeException("Pusula failure: ${DiagnosticPolicy.error(error)}").apply {
        stackTrace = frames(error).map { java.lang.StackTraceElement("com.syvarix.pusula.${it.site}", "failure", null, it.line) }.toTypedArray()
    }
}
