/*
 * Serializable activity span: start and end times, application, optional channel and project key,
 * idle flag.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkActivity(
    val id: String,
    val startAt: Long,
    val endAt: Long,
    val application: String,
    val channel: String? = null,
    val projectKey: String? = null,
    val idle: Boolean,
)
