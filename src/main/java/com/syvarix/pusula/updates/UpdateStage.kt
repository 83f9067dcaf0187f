/*
 * Stages of the update flow, from idle through checking and downloading to ready.
 */
package com.syvarix.pusula.updates

enum class UpdateStage { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY }
