package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

// A single user prompt with the timing of its response.
@Serializable
data class WorkPrompt(
    val id: String,
    val channel: String,
    val projectKey: String,
    val conversationId: String,
    val prompt: String,
    val sentAt: Long,
    val responseStartAt: Long? = null,
    val responseEndAt: Long? = null,
    val outcome: String = "unknown",
    val turnId: String? = null,
    val promptCaptured: Boolean = true,
)
