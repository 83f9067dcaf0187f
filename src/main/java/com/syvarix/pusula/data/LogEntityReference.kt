/*
 * Serializable value pairing a LogEntityKind with a Long number, both required.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
internal data class LogEntityReference(
    val kind: LogEntityKind,
    val number: Long,
)
