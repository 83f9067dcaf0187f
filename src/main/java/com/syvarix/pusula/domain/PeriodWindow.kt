/*
 * Holds a labeled time span as two Long bounds: a start, and an end that is named as exclusive.
 */
package com.syvarix.pusula.domain

data class PeriodWindow(
    val start: Long,
    val endExclusive: Long,
    val label: String
)
