/*
 * Holds constants shared across the UI package.
 */
package com.syvarix.pusula.ui

/**
 * A freshly constructed SyncUiState starts with this endpoint.
 */
const val DEFAULT_SYNC_ENDPOINT = "https://sync.example"
