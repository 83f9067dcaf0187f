/*
 * Shows a bottom card confirming a positive step, with a burst of confetti drawn above it, then
 * reports when the display time is over. PositiveCelebration owns the timing: one coroutine plays
 * an 1800 ms progress animation, waits out the rest of the display time, and calls onFinished.
 * Each frame, the Canvas turns that progress into ballistic confetti positions.
 * OnceOnlyPositiveCelebration wraps it and records the feedback id in saved state when it
 * finishes, so that id is not shown again.
 */
package com.syvarix.pusula.ui

import android.animation.ValueAnimator
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Shows the card and confetti for one feedback id. State keyed on feedback.id is rebuilt when a
 * new id arrives, which restarts the animation and the timer.
 */
@Composable
fun PositiveCelebration(
    feedback: PositiveFeedback,
    modifier: Modifier = Modifier,
    onFinished: () -> Unit,
) {
    val progress = remember(feedback.id) { Animatable(0f) }
    // Read once per id. When the system animator setting turns animations off, no confetti is
    // drawn and the card just stays up for the display time.
    val animationsEnabled = remember(feedback.id) { ValueAnimator.areAnimatorsEnabled() }
    val accessibilityManager = LocalAccessibilityManager.current
    val minimumDisplayDurationMs = 2_200L
    // The accessibility manager may lengthen the timeout for users who need more time to read. The
    // coerce keeps it at 2200 ms or more, and 2200 ms is also used when there is no manager.
    val displayDurationMs = accessibilityManager
        ?.calculateRecommendedTimeoutMillis(minimumDisplayDurationMs, true, true, false)
        ?.coerceAtLeast(minimumDisplayDurationMs)
        ?: minimumDisplayDurationMs
    // The effect below is keyed only on the id, so it reads the latest onFinished through this
    // state without restarting.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // Seeding with the id's hash gives the same confetti layout for the same id. Colors cycle
    // through four, and every fifth index (0, 5, …, 25) is a circle, which makes 6 of the 28
    // round. Horizontal speed falls in [-0.36, 0.36), upward speed in [0.80, 1.22), delay in [0,
    // 0.12), and width in 5–9 dp.
    val pieces = remember(feedback.id) {
        val random = Random(feedback.id.hashCode())
        val colors = listOf(sage, gold, coral, cream)
        List(28) { index ->
            ConfettiPiece(
                horizontalSpeed = (random.nextFloat() - 0.5f) * 0.72f,
                upwardSpeed = 0.80f + random.nextFloat() * 0.42f,
                launchDelay = random.nextFloat() * 0.12f,
                rotation = random.nextFloat() * 360f,
                spin = (random.nextFloat() - 0.5f) * 420f,
                widthDp = 5f + random.nextFloat() * 4f,
                color = colors[index % colors.size],
                round = index % 5 == 0,
            )
        }
    }

    LaunchedEffect(feedback.id) {
        val startedAt = SystemClock.uptimeMillis()
        if (animationsEnabled) {
            progress.animateTo(1f, animationSpec = tween(durationMillis = 1_800, easing = LinearEasing))
        }
        // Subtracts the time already spent animating, so the total stays at the display duration.
        // For example, 2200 − 1800 leaves about 400 ms. With animations off, the whole duration is
        // waited here.
        val remainingDelay = displayDurationMs - (SystemClock.uptimeMillis() - startedAt)
        delay(remainingDelay.coerceAtLeast(0L))
        currentOnFinished()
    }

    Box(modifier = modifier.fillMaxSize()) {
        if (animationsEnabled) {
            // The confetti is decorative, so its semantics are cleared to hide it from
            // accessibility services.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { },
            ) {
                // Maps progress 0..1 to 0..1.8 time units, matching the 1800 ms tween. At the end
                // nothing is drawn, so the confetti vanishes.
                val time = progress.value * 1.8f
                if (time >= 1.8f) return@Canvas

                // Launch point is the horizontal center, 22 dp above the bottom edge.
                val origin = Offset(size.width * 0.5f, size.height - 22.dp.toPx())
                pieces.forEach { piece ->
                    val localTime = time - piece.launchDelay
                    if (localTime < 0f) return@forEach

                    // Uses the global time, so all pieces fade together. Alpha is 1 until time
                    // 1.32, then falls linearly. At 1.56, (1.8 − 1.56) / 0.48 = 0.5.
                    val fade = ((1.8f - time) / 0.48f).coerceIn(0f, 1f)
                    val gravity = size.height * 0.61f
                    val x = origin.x + piece.horizontalSpeed * size.width * localTime
                    // Canvas y grows downward, so upward speed is subtracted and gravity added.
                    // The peak is at t = v / 1.22. For v = 0.80, that is t ≈ 0.66 and a rise of
                    // 0.64 / 2.44 ≈ 0.26 of the height.
                    val y = origin.y - piece.upwardSpeed * size.height * localTime + gravity * localTime * localTime
                    val width = piece.widthDp.dp.toPx()
                    // Ranges from 0.45 to 1.0. The rotation in radians offsets the phase, so the
                    // pieces do not pulse in step.
                    val flash = 0.45f + 0.55f * abs(sin(localTime * 9f + piece.rotation * PI.toFloat() / 180f))

                    // Rotates each piece about its own center by its start angle plus spin
                    // (degrees per time unit) times its local time.
                    withTransform({
                        rotate(piece.rotation + piece.spin * localTime, Offset(x, y))
                    }) {
                        if (piece.round) {
                            drawCircle(
                                color = piece.color.copy(alpha = fade),
                                radius = width * 0.45f,
                                center = Offset(x, y),
                            )
                        } else {
                            // The rectangle's height is scaled by flash, which makes it look like
                            // it is flipping. It stays centered on (x, y).
                            drawRect(
                                color = piece.color.copy(alpha = fade),
                                topLeft = Offset(x - width * 0.5f, y - width * 0.55f * flash * 0.5f),
                                size = androidx.compose.ui.geometry.Size(width, width * 0.55f * flash),
                            )
                        }
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 22.dp, end = 22.dp, bottom = 24.dp)
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .shadow(6.dp, RoundedCornerShape(22.dp))
                .background(panel, RoundedCornerShape(22.dp))
                .border(1.dp, sage.copy(alpha = 0.65f), RoundedCornerShape(22.dp))
                .semantics(mergeDescendants = true) {
                    // Merged descendants plus a polite live region make screen readers announce
                    // the card's text as one unit when it appears, without interrupting current
                    // speech.
                    liveRegion = LiveRegionMode.Polite
                },
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No description is needed because the text beside the icon carries the meaning.
                Icon(
                    imageVector = Icons.Outlined.CheckCircle,
                    contentDescription = null,
                    tint = sage,
                    modifier = Modifier.size(30.dp),
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        text = "İyi bir adım attın",
                        style = MaterialTheme.typography.titleMedium,
                        color = sage,
                    )
                    Text(
                        text = feedback.detail,
                        style = MaterialTheme.typography.bodyMedium,
                        color = cream,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Speeds are fractions of the canvas width or height per time unit. Rotation is in degrees and
 * spin in degrees per time unit.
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

/** Shows the celebration once per feedback id, even when the shell recomposes or is recreated. */
@Composable
fun OnceOnlyPositiveCelebration(feedback: PositiveFeedback, onFinished: () -> Unit) {
    /**
     * The id saved here survives recomposition and recreation, which lets a finished id be
     * recognized later.
     */
    val shown = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
    if (shown.value == feedback.id) return
    PositiveCelebration(feedback) {
        // The id is recorded only once the display time has ended.
        shown.value = feedback.id
        onFinished()
    }
}
