/*
 * Wipes all entries, questions and routines, then restores the default settings.
 */
package com.syvarix.pusula.assistant

suspend fun AssistantManager.clear() {
    dao.clearEntries()
    dao.clearQuestions()
    dao.clearRoutines()
    dao.settings(DaySettings())
}
