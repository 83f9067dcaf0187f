/*
 * Holds an immutable snapshot of reports, save status and message; the defaults give an empty,
 * idle state.
 */
package com.syvarix.pusula.ui

import com.syvarix.pusula.data.FeedbackReport

data class FeedbackUiState(
    val reports: List<FeedbackReport> = emptyList(),
    val pendingCount: Int = 0,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val lastSavedId: String? = null,
    val failedSaveId: String? = null,
    val saveFailureCount: Int = 0,
    val message: String? = null,
)
