package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/** Calendar period grouping for a bad habit's counter and effect window. */
@Serializable
enum class CalendarPeriod { DAY, WEEK, MONTH }
