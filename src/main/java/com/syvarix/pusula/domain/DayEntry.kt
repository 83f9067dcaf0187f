/*
 * Describes one timed activity, confirmed and without place unless told otherwise.
 */
package com.syvarix.pusula.domain

data class DayEntry(
    val id: String,
    val start: Long,
    val end: Long,
    val activity: String,
    val confirmed: Boolean = true,
    val place: String = ""
)
