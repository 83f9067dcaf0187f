/*
 * Rewrites an entry's span and activity, can split it in two at splitAt, and marks linked or
 * overlapping questions revised.
 */
package com.syvarix.pusula.assistant

import java.util.UUID

suspend fun AssistantManager.edit(start: Long, splitAt: Long?, end: Long, activity: String, secondActivity: String, id: String) {
    val old = dao.entries().first { it.id == id }
    // An entry ending exactly at start touches the range but does not overlap it.
    require(dao.entries().none { it.id != id && it.startAt < end && it.endAt > start }) { "Bu aralık başka bir kayıtla çakışıyor." }
    dao.entry(old.copy(startAt = start, endAt = splitAt ?: end, activity = activity.trim()))
    // The second half gets a new id but keeps the place and question link.
    splitAt?.let { DayEntryRow(id = UUID.randomUUID().toString(), startAt = it, endAt = end, activity = secondActivity.trim(), place = old.place, questionId = old.questionId) }?.also { dao.entry(it) }
    dao.questions().filter { it.id == old.questionId || !(it.startAt >= end || it.endAt <= start) }.forEach { dao.question(it.copy(status = "revised")) }
}
