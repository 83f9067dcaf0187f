package com.syvarix.pusula.data

import com.syvarix.pusula.domain.DecisionMessage
import kotlinx.serialization.Serializable

/**
 * Request body holding only the messages list. Private, so only this file can build it.
 */
@Serializable
internal data class DecisionChatRequest(
    val messages: List<DecisionMessage>,
)
