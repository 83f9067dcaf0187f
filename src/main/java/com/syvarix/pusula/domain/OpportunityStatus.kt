/*
 * Serializable lifecycle state of an opportunity: future, open, completed or missed.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OpportunityStatus {
    FUTURE,
    OPEN,
    COMPLETED,
    MISSED,
}
