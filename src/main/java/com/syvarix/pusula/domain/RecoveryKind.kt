/*
 * Three recovery kinds, serializable with kotlinx.serialization, which encodes enums by constant
 * name.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RecoveryKind {
    STANDALONE,
    LINKED_GOOD,
    ABSTENTION,
}
