/*
 * Serializable three-step alarm scale, declared from NONE through ALARM to HIGH.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AlarmLevel { NONE, ALARM, HIGH }
