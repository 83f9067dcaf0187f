/*
 * Timed signal of some kind; an omitted end equals at, giving a zero-length span.
 */
package com.syvarix.pusula.domain

data class DaySignal(val kind: String, val at: Long, val end: Long = at, val place: String = "")
