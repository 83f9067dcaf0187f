/*
 * Enumerates the code areas an event can name as its origin; NONE is the default.
 */
package com.syvarix.pusula.data

enum class DiagnosticSite {
    NONE,
    ENGINE,
    REPOSITORY,
    CODEC,
    SYNC,
    FEEDBACK,
    REMINDERS,
    UI,
    COLLECTION,
    UPDATE,
    OTHER,
}
