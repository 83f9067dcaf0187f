/*
 * Serializable id, name and description; defaults let decoding succeed when keys are missing.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class Dimension(
    val id: String = "", val name: String = "", val description: String = ""
)
