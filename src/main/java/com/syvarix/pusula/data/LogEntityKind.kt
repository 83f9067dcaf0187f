/*
 * Closed set of thirteen entity kinds, in declaration order.
 */
package com.syvarix.pusula.data

enum class LogEntityKind {
    PROFILE,
    DIMENSION,
    HABIT,
    SCHEDULE,
    BAD_CONFIG,
    RULE,
    EVENT,
    RECOVERY_STEP,
    LIFE_AREA,
    PROJECT,
    PROGRESS,
    ROUTE_START,
    DECISION
}
