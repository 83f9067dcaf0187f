/*
 * Deletes entries and questions older than the cutoff, infers routines again from the remaining
 * entries, then rewrites the whole routine table. Each new row takes its state from any old row
 * with the same id.
 */
package com.syvarix.pusula.assistant

import com.syvarix.pusula.domain.DayAssistant

/** Rebuilds the routine table from the current entries, keeping the user's edits and decisions. */
internal suspend fun AssistantManager.expireAndRebuildRoutines(cutoff: Long, now: Long) {
    dao.expireEntries(cutoff)
    dao.expireQuestions(cutoff)
    // This snapshot is taken before clearRoutines so that old decisions and edits can still be
    // looked up by id.
    val oldRoutines = dao.routines().associateBy { it.id }

    val inferred = DayAssistant.patterns(dao.entries().map { domain(it) }, now, zone)
    // The table is cleared after inference, so any old routine that is not inferred again is
    // dropped.
    dao.clearRoutines()
    inferred.forEach { routine ->
        val old = oldRoutines[routine.key]
        // An edited activity is kept only if originalActivity is non-blank. An edited minute is
        // kept only if originalMinute is at least 0, and the -1 default fails that check. New
        // routines start as candidate, with reminders off.
        dao.routine(
            DayRoutineRow(
                id = routine.key,
                activity = if (old?.originalActivity?.isNotBlank() == true) old.activity else routine.activity,
                weekday = routine.weekday,
                minute = if (old != null && old.originalMinute >= 0) old.minute else routine.minute,
                duration = routine.durationMinutes,
                dates = routine.dates,
                totalDates = routine.totalDates,
                place = routine.place,
                decision = old?.decision ?: "candidate",
                remind = old?.remind ?: false,
                habitId = old?.habitId ?: "",
                lastRemindedDay = old?.lastRemindedDay ?: "",
                originalActivity = old?.originalActivity ?: "",
                originalMinute = old?.originalMinute ?: -1,
            ),
        )
    }
}
