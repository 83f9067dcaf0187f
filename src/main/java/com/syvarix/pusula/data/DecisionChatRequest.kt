package com.syvarix.pusula.data

import com.syvarix.pusula.domain.DecisionMessage
import kotlinx.serialization.Serializable

/**
 * Request body holding only the messages list.
 */
@Serializable
internal data class DecisionChatRequest(
    val messages: List<DecisionMessage>,
)
