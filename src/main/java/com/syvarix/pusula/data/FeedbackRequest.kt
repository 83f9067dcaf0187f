/*
 * Serializable body carrying a feedback report's id, kind, text, creation time and optional
 * screenshot.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackRequest(
    val id: String,
    val kind: String,
    val text: String,
    val createdAt: Long,
    val screenshot: FeedbackScreenshot? = null,
)
