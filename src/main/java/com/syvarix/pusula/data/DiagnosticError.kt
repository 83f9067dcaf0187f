/*
 * Fixed set of error kinds, with NONE available to mark no error.
 */
package com.syvarix.pusula.data

enum class DiagnosticError {
    NONE,
    VALIDATION,
    IO,
    SERIALIZATION,
    DATABASE,
    STATE,
    OTHER,
}
