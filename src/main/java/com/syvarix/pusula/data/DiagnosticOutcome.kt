/*
 * Enumerates the result states a DiagnosticEvent can record.
 */
package com.syvarix.pusula.data

enum class DiagnosticOutcome { OPEN, SUCCESS, REJECTED, ERROR, CRASH, CANCELLED }
