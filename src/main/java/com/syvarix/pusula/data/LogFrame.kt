/*
 * Serializable pair of a DiagnosticSite and an Int line value.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
internal data class LogFrame(
    val site: DiagnosticSite,
    val line: Int,
)
