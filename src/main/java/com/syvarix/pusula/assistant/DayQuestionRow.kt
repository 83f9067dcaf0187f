package com.syvarix.pusula.assistant

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Bir günlük sorunun kaydı ve yanıt penceresi. */
@Entity(tableName = "day_questions")
data class DayQuestionRow(
    @PrimaryKey val id: String,
    val startAt: Long,
    val endAt: Long,
    val askedAt: Long,
    val status: String = "pending",
    val prediction: String = "",
    val place: String = "",
)
