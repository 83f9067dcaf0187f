package com.syvarix.pusula.collection

/** What Health Connect allows this app to read; all off while it is unavailable. */
data class HealthStatus(
    val available: Boolean = false,
    val grantedReadPermissions: Int = 0,
    val backgroundGranted: Boolean = false,
    val historyGranted: Boolean = false,
    val foregroundGranted: Boolean = false,
    val grantedKinds: Set<String> = emptySet(),
)
