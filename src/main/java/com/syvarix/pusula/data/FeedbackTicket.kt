package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

/**
 * Sunucu tarafindaki feedback kaydinin yansimasi.
 */
@Serializable
data class FeedbackTicket(
    val id: String,
    val kind: String,
    val text: String,
    val createdAt: Long,
    val receivedAt: Long,
    val status: String,
    val screenshotType: String? = null,
    val hasScreenshot: Boolean = false,
    val releaseVersion: String? = null,
    val response: String? = null,
    val updatedAt: Long,
)
