/*
 * Update screen state: current stage, optional release, downloaded byte count and error text when
 * set.
 */
package com.syvarix.pusula.updates

data class UpdateUiState(
    val installedVersion: String = "",
    val stage: UpdateStage = UpdateStage.IDLE,
    val release: UpdateRelease? = null,
    val downloadedBytes: Long = 0,
    val error: String? = null,
)
