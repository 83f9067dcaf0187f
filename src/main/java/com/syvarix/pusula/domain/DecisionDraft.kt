/*
 * Drafts a decision under a title, starting PENDING with expectedRevision 0 and no review time.
 */
package com.syvarix.pusula.domain

data class DecisionDraft(
    val decisionId: String,
    val expectedRevision: Int = 0,
    val title: String,
    val status: DecisionStatus = DecisionStatus.PENDING,
    val note: String = "",
    val outcome: String = "",
    val reviewAt: Long? = null
)
