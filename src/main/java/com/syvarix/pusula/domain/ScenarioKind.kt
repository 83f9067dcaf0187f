/*
 * Defines three fixed scenario kinds that kotlinx.serialization can encode and decode.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes each constant by its name by default.
 */
@Serializable
enum class ScenarioKind { CURRENT, SMALL_CHANGE, TARGET }
