package com.syvarix.pusula.assistant

/** Bir günlük sorunun kaydı ve yanıt penceresi. */
data class DayQuestionRow(
    val id: String,
    val startAt: Long,
    val endAt: Long,
    val askedAt: Long,
    val status: String = "pending",
    val prediction: String = "",
    val place: String = "",
)
