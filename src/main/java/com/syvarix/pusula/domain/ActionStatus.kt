/*
 * Serializable set of seven states an action can be in.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ActionStatus { READY, IN_PROGRESS, WAITING_EXTERNAL, BLOCKED, DONE, SKIPPED, CANCELLED }
