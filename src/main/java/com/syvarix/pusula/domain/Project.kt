/*
 * Serializable project record; every field has a default, so decoding tolerates absent fields.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String = "",
    val name: String = "",
    val createdAt: Long = 0,
)
