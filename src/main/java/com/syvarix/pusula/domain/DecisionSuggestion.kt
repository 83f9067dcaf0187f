/*
 * Serializable reply text; candidate title defaults to null and reason to empty, so both may be
 * absent.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class DecisionSuggestion(
    val reply: String,
    val candidateTitle: String? = null,
    val candidateReason: String = "",
)
