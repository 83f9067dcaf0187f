/*
 * Eight serializable event kinds; kotlinx encodes each by name, so renaming changes the encoded
 * form.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EventKind {
    GOOD_COMPLETION,
    BAD_OCCURRENCE,
    CANCELLATION,
    RECOVERY,
    LIFE_CONTACT,
    BAD_AVOIDANCE,
    SINGLE_BEHAVIOR,
    HISTORY_CANCELLATION
}
