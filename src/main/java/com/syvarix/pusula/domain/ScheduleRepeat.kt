/*
 * Repeat rules that choose how nextDate computes occurrences.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduleRepeat { WEEKDAYS, DAYS, WEEKS, MONTHS, YEARS, ONCE }
