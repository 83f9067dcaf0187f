/*
 * Turns a pending question into a day entry that reuses the question's id, span and place, then
 * marks the question answered.
 */
package com.syvarix.pusula.assistant

suspend fun AssistantManager.answer(activity: String, questionId: String) {
    val q = dao.questions().firstOrNull { it.id == questionId && it.status == "pending" }
        ?: throw IllegalArgumentException("Bu soru artık açık değil; güncel soruyu yanıtlayabilirsin.")
    require(q.endAt > q.startAt)
    dao.entry(DayEntryRow(id = q.id, startAt = q.startAt, endAt = q.endAt, activity = activity.trim(), place = q.place, questionId = q.id))
    dao.question(q.copy(status = "answered"))
    // Answering resets the unanswered counter and clears any cooldown.
    dao.settings(config().copy(unanswered = 0, cooldownUntil = 0L))
}
