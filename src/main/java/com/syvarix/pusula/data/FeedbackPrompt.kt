package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

/**
 * Serializable question on a topic, offered with a fixed list of answer choices.
 */
@Serializable
data class FeedbackPrompt(
    val topic: String,
    val question: String,
    val choices: List<String>,
)
