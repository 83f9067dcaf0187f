/*
 * Serializable set of four decision states: PENDING, WAITING, DECIDED, DROPPED.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DecisionStatus { PENDING, WAITING, DECIDED, DROPPED }
