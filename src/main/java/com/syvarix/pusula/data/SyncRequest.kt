package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the property names cursor and records as the JSON keys.
 */
@Serializable
data class SyncRequest(val cursor: Long, val records: List<UploadRecord>)
