/*
 * A serializable record of one diagnostic occurrence, stamped with a UTC hour; error, site,
 * duration bucket and source line default to NONE or zero.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticEvent(
    val hourUtc: Long,
    val category: DiagnosticCategory,
    val outcome: DiagnosticOutcome,
    val error: DiagnosticError = DiagnosticError.NONE,
    val durationBucket: Int = 0,
    val versionCode: Int,
    val site: DiagnosticSite = DiagnosticSite.NONE,
    val sourceLine: Int = 0,
)
