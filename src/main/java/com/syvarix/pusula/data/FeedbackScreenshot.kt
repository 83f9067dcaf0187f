/*
 * Serializable holder pairing a screenshot's content type with its base64-encoded data.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackScreenshot(
    val contentType: String,
    val base64: String,
)
