/*
 * Serializable record of one work source; a missing timestamp decodes as null and a missing count
 * as zero.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkSource(
    val id: String,
    val channel: String,
    val projectName: String,
    val status: String,
    val lastSuccessAt: Long? = null,
    val lastEventAt: Long? = null,
    val count: Int = 0,
)
