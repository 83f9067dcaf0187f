/*
 * Two-value classification stored in Habit.kind, which defaults to GOOD.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
enum class HabitKind { GOOD, BAD }
