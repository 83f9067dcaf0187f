/*
 * Immutable snapshot for the collection screen: enabled sources, permission and availability
 * flags, per-kind counts, a status line and the last collection time.
 */
package com.syvarix.pusula.collection

data class CollectionUiState(
    val enabled: Set<CollectionSource> = emptySet(),
    val usageAllowed: Boolean = false,
    val locationAllowed: Boolean = false,
    val locationRunning: Boolean = false,
    val healthAvailable: Boolean = false,
    val healthPermissionCount: Int = 0,
    val healthBackgroundAllowed: Boolean = false,
    val counts: List<CollectionCount> = emptyList(),
    val status: String = "",
    val lastCollectedAt: Long? = null
)
