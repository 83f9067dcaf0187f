package com.syvarix.pusula.assistant

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "day_entries")
data class DayEntryRow(@PrimaryKey val id:String,val startAt:Long,val endAt:Long,val activity:String,val place:String="",val questionId:String="")
