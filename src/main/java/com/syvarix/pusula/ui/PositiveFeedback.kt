/*
 * Holds one positive feedback entry as an identifier paired with detail text.
 */
package com.syvarix.pusula.ui

data class PositiveFeedback(val id: String, val detail: String)
