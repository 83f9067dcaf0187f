/*
 * Marks a pending question as expired and saves the given settings.
 */
package com.syvarix.pusula.assistant

internal suspend fun AssistantManager.expirePending(
    pending: DayQuestionRow,
    settings: DaySettings,
) {
    dao.question(pending.copy(status = "expired"))
    dao.settings(settings)
}
