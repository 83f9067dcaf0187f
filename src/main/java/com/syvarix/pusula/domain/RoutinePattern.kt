package com.syvarix.pusula.domain

import kotlin.ranges.coerceAtLeast

/**
 * Kendini tekrarlayan bir blok: aynı gün, benzer saat, benzer süre.
 *
 * [reliable] için iki kapı aynı anda açık olmalı: en az 3 ayrı takvim günü VE
 * gözlemli günlerin en az %70'i.
 */
data class RoutinePattern(
    val key: String,
    val activity: String,
    val weekday: Int,
    val minute: Int,          // o günün başlangıç dakikası (tipik)
    val durationMinutes: Int, // tipik süre
    val dates: Int,           // kaç ayrı takvim gününde tekrarladı
    val totalDates: Int,      // gözlemlenen toplam gün
    val place: String = "",
) {
    /**
     * totalDates of 0 is treated as 1 to avoid dividing by zero. Example: 3 of 4 days (0.75) is
     * reliable; 3 of 5 (0.6) is not.
     */
    val reliable: Boolean
        get() = dates >= 3 && dates.toDouble() / totalDates.coerceAtLeast(1) >= 0.7
}
