/*
 * Serializable record pairing a role string with its message content.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class DecisionMessage(
    val role: String,
    val content: String,
)
