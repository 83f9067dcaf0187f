/*
 * Four serializable states: unknown, known, not shared or not applicable.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class Knowledge { UNKNOWN, KNOWN, NOT_SHARED, NOT_APPLICABLE }
