/*
 * Marks the question skipped if it is still pending, then resets the unanswered count and, with
 * defer, pushes the cooldown out.
 */
package com.syvarix.pusula.assistant

internal suspend fun AssistantManager.skipQuestion(id: String, defer: Boolean) {
    val pending = dao.questions().firstOrNull { it.id == id && it.status == "pending" }
    if (pending != null) dao.question(pending.copy(status = "skipped"))
    val current = config()
    // Settings are saved even when no pending question matched. With defer, the cooldown ends 120
    // minutes (7,200,000 ms) from now.
    dao.settings(
        current.copy(
            cooldownUntil = if (defer) System.currentTimeMillis() + 120 * 60_000L else config().cooldownUntil,
            unanswered = 0,
        ),
    )
}
