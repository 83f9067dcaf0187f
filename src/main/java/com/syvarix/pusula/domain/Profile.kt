/*
 * Serializable user profile; every field has a default, so decoding input that lacks a field fills
 * that field with its default.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String = "alex",
    val name: String = "Alex",
    val birthYear: Int = 0,
    val timeZone: String = "Europe/Istanbul",
    val trackingStartedAt: Long = 0L
)
