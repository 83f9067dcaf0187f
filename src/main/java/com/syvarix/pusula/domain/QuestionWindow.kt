package com.syvarix.pusula.domain

/**
 * The time span an occurrence can be asked about, from `start` to `end`.
 * `place` is empty for a question with no place.
 */
data class QuestionWindow(
    val start: Long,
    val end: Long,
    val place: String = "",
)
