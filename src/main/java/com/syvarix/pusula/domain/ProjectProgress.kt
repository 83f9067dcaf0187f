package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * Bir projedeki ilerleme girdisi.
 */
@Serializable
data class ProjectProgress(
    val id: String = "",
    val projectId: String = "",
    val occurredAt: Long = 0,
    val note: String = "",
    /** Kilometre taşı olarak işaretlendi mi. */
    val milestone: Boolean = false,
    /** İsteğe bağlı süre (dk). */
    val minutes: Int? = null,
)
