/*
 * Stamps the routine with day(now) and stores a question row with status reminded.
 */
package com.syvarix.pusula.assistant

internal suspend fun AssistantManager.markReminded(routine: DayRoutineRow, now: Long, id: String) {
    dao.routine(routine.copy(lastRemindedDay = day(now)))
    dao.question(DayQuestionRow(id, now, now, now, "reminded"))
}
