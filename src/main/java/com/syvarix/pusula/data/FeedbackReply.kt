/*
 * Carries a reply's message and prompts, decoded from JSON by FeedbackQuestions.reply.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReply(val message: String, val questions: List<FeedbackPrompt>)
