package com.syvarix.pusula.assistant

data class AssistantUi(
  val settings: DaySettings = DaySettings(),
  val question: DayQuestionRow? = null,
  val entries: List<DayEntryRow> = emptyList(),
  val routines: List<DayRoutineRow> = emptyList(),
  val observations: List<String> = emptyList(),
  val suggestions: List<String> = listOf("Çalışma", "Dinlenme", "Yürüyüş"),
  val status: String = "",
  val usageAvailable: Boolean = false
)
