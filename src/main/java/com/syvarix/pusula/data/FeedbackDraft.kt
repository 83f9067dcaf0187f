/*
 * Holds one unsent report's id, kind, text, creation time and optional screenshot.
 */
package com.syvarix.pusula.data

data class FeedbackDraft(
    val id: String,
    val kind: String,
    val text: String,
    val createdAt: Long,
    val attachment: FeedbackAttachment? = null,
)
