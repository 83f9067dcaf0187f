/*
 * Room entity that stores the assistant's day settings in the day_settings table, keyed by id.
 */
package com.syvarix.pusula.assistant

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Since id defaults to 1, every row built without an explicit id uses the same primary key.
 */
@Entity(tableName = "day_settings")
data class DaySettings(
    @PrimaryKey val id: Int = 1,
    val enabled: Boolean = false,
    val paused: Boolean = false,
    val sleepMinute: Int = 0,
    val wakeMinute: Int = 480,
    val startedAt: Long = 0L,
    val cooldownUntil: Long = 0L,
    val unanswered: Int = 0,
    val mutedDay: String = "",
    val learnedSleepAt: Long = 0L,
)
