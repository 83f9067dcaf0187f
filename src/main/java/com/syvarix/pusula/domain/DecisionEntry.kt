/*
 * Serializable record of one decision revision; status defaults to PENDING, note and outcome to
 * empty, and reviewAt to null unless given.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class DecisionEntry(
    val id: String,
    val decisionId: String,
    val revision: Int,
    val title: String,
    val status: DecisionStatus = DecisionStatus.PENDING,
    val note: String = "",
    val outcome: String = "",
    val reviewAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long
)
