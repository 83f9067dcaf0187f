/*
 * Saves the settings, and marks every pending question skipped if the assistant is disabled,
 * paused or muted.
 */
package com.syvarix.pusula.assistant

suspend fun AssistantManager.configure(settings: DaySettings, mute: Boolean) {
    dao.settings(settings)
    if (!settings.enabled || settings.paused || mute) dao.questions().filter { it.status == "pending" }.forEach { dao.question(it.copy(status = "skipped")) }
}
