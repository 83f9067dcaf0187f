/*
 * Reduces UI commands and thrown exceptions to coarse diagnostic enums, maps durations to buckets,
 * and trims stored events to a bounded recent window. The functions hold no state, so callers can
 * use them in any order, and retain takes the current hour from its caller.
 */
package com.syvarix.pusula.data

import android.database.SQLException
import com.syvarix.pusula.ui.UiCommand
import java.io.IOException
import kotlinx.serialization.SerializationException

object DiagnosticPolicy {
    /**
     * Fourteen days, counted in whole hours.
     */
    const val RETENTION_HOURS = 24 * 14
    const val MAX_EVENTS = 1000

    fun category(command: UiCommand): DiagnosticCategory = when (command) {
        is UiCommand.RecordGood,
        is UiCommand.Complete -> DiagnosticCategory.GOOD

        is UiCommand.RecordBad,
        is UiCommand.UndoBad -> DiagnosticCategory.BAD

        is UiCommand.RecordAvoidance -> DiagnosticCategory.AVOIDANCE
        is UiCommand.Reflect -> DiagnosticCategory.REFLECTION
        is UiCommand.Recover -> DiagnosticCategory.RECOVERY
        is UiCommand.Contact -> DiagnosticCategory.CONTACT
        is UiCommand.AddProgress -> DiagnosticCategory.PROGRESS
        UiCommand.SyncNow,
        is UiCommand.ConfigureSync -> DiagnosticCategory.SYNC

        is UiCommand.SubmitFeedback,
        is UiCommand.RetryFeedback,
        UiCommand.RefreshFeedback -> DiagnosticCategory.FEEDBACK

        is UiCommand.SaveProfile,
        is UiCommand.SaveGoodHabit,
        is UiCommand.SaveBadHabit,
        is UiCommand.SaveDimension,
        is UiCommand.SaveLifeArea,
        is UiCommand.SaveProject,
        is UiCommand.SaveRule -> DiagnosticCategory.SETUP

        else -> DiagnosticCategory.SETTINGS
    }

    /**
     * Branches are checked top to bottom, so SERIALIZATION must come first because kotlinx
     * SerializationException extends IllegalArgumentException and would otherwise be reported as
     * VALIDATION.
     */
    fun error(error: Throwable): DiagnosticError = when (error) {
        is SerializationException -> DiagnosticError.SERIALIZATION
        is IllegalArgumentException -> DiagnosticError.VALIDATION
        is IOException -> DiagnosticError.IO
        is SQLException -> DiagnosticError.DATABASE
        is IllegalStateException -> DiagnosticError.STATE
        else -> DiagnosticError.OTHER
    }

    fun retain(events: List<DiagnosticEvent>, hour: Long): List<DiagnosticEvent> {
        // The window is inclusive at both ends and spans exactly RETENTION_HOURS hours: at hour
        // 1000 the cutoff is 1000 - 336 + 1 = 665, keeping 665..1000. Events stamped after the
        // given hour are dropped, and takeLast keeps the last MAX_EVENTS in list order.
        val cutoff = hour - RETENTION_HOURS + 1
        return events
            .filter { it.hourUtc in cutoff..hour }
            .takeLast(MAX_EVENTS)
    }

    /**
     * Each limit is an exclusive upper bound: 99 ms gives 0, 100 gives 1, 4999 gives 2, and 5000
     * or more gives 3; negative values land in 0.
     */
    fun bucket(milliseconds: Long): Int =
        when {
            milliseconds < 100 -> 0
            milliseconds < 1_000 -> 1
            milliseconds < 5_000 -> 2
            else -> 3
        }
}
