package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * "Şimdi başladım" basışı: hangi niyetle ([habitId]/[lifeAreaId]) ve hangi
 * anda ([startedAt]) başlandığını tutar.
 */
@Serializable
data class RouteStart(
    val id: String = "",
    val startedAt: Long = 0L,
    val habitId: String? = null,
    val lifeAreaId: String? = null,
    val note: String = "",
)
