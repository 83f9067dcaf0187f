package com.syvarix.pusula.assistant

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Öğrenilmiş bir günlük rutin adayı (haftanın günü + saat). */
@Entity(tableName = "day_routines")
data class DayRoutineRow(
    @PrimaryKey val id: String,
    val activity: String,
    val weekday: Int,
    val minute: Int,
    val duration: Int,
    val dates: Int,
    val totalDates: Int,
    val place: String,
    val decision: String = "candidate",
    val remind: Boolean = false,
    val habitId: String = "",
    val lastRemindedDay: String = "",
    val originalActivity: String = "",
    val originalMinute: Int = -1,
)
