package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

// ScheduleVersion — bir alışkanlığın effectiveAt anından itibaren geçerli olan takvim sürümü:
// aktif günler, günlük kapanış dakikaları ve tekrar ayarları.
@Serializable
data class ScheduleVersion(
  val id: String = "",
  val habitId: String = "",
  // Bu sürümün geçerli olmaya başladığı an.
  val effectiveAt: Long = 0L,
  val activeDays: List<Int> = (1..7).toList(),
  val closingMinutes: List<Int> = listOf(720, 1020, 1260), // gün içindeki dakika cinsinden
  val dimensionIds: List<String>? = null,
  val promiseDimensionId: String? = null,
  val hasCriteriaSnapshot: Boolean = false,
  val repeat: ScheduleRepeat = ScheduleRepeat.WEEKDAYS,
  val repeatEvery: Int = 1,
  val firstDate: String? = null,
)
