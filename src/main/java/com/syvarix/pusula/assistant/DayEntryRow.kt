package com.syvarix.pusula.assistant

data class DayEntryRow(val id:String,val startAt:Long,val endAt:Long,val activity:String,val place:String="",val questionId:String="")
