/*
 * Holds a serializable, revisioned snapshot of content; consentAt stays null and state PREVIEW
 * unless set.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class CooperativeSnapshot(
    val id: String,
    val revision: Long,
    val content: String,
    val createdAt: Long,
    val consentAt: Long? = null,
    val state: String = "PREVIEW"
)
