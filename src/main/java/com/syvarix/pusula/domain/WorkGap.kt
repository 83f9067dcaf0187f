package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Bir "gap row" — çalışma süresinde pause edilen aralık.
 */
@Serializable
data class WorkGap(
    val id: String,
    /** gap başlangıcı */
    val startAt: Long,
    /** gap bitişi */
    val endAt: Long,
    /** ne oldu? — free-text */
    val reason: String,
)
