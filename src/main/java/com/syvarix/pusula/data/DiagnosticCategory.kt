/*
 * Fixed set of diagnostic category labels, each constant holding an ordinal given by its
 * declaration order.
 */
package com.syvarix.pusula.data

enum class DiagnosticCategory {
    APP,
    TODAY,
    ROUTES,
    FUTURES,
    LIFE,
    SETTINGS,
    SETUP,
    GOOD,
    BAD,
    AVOIDANCE,
    REFLECTION,
    RECOVERY,
    CONTACT,
    PROGRESS,
    SYNC,
    FEEDBACK,
    COLLECTION,
    OTHER,
}
