/*
 * Snapshot of sync settings and progress for the UI.
 */
package com.syvarix.pusula.ui

/**
 * The defaults describe an unconfigured, idle sync with nothing pending, no success time, and
 * diagnostics switched on.
 */
data class SyncUiState(
    val endpoint: String = DEFAULT_SYNC_ENDPOINT,
    val configured: Boolean = false,
    val busy: Boolean = false,
    val pendingCount: Int = 0,
    val lastSuccessAt: Long? = null,
    val message: String? = null,
    val notificationsAllowed: Boolean = false,
    val lastErrorGeneric: String? = null,
    val diagnosticsEnabled: Boolean = true
)
