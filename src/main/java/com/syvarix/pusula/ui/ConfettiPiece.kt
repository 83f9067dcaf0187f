package com.syvarix.pusula.ui

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code here creates or reads pieces.
 */
private data class ConfettiPiece(
    val horizontalSpeed: Float,
    val upwardSpeed: Float,
    val launchDelay: Float,
    val rotation: Float,
    val spin: Float,
    val widthDp: Float,
    val color: Color,
    val round: Boolean,
)
