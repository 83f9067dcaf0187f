/*
 * Shared Jetpack Compose building blocks for the app's screens: titled sections, rounded cards,
 * metric and legend rows, a dialog, a radio list, an undo bar and two canvas drawings. RoutePlot
 * scales two numeric series onto one shared vertical range and draws them as lines, and Seal draws
 * a ring of arc segments. Cards, labels and dialogs draw their colours from shared colour values
 * defined elsewhere in the package. The two plain functions amount and signed turn numbers into
 * short Turkish-formatted text for these components.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.abs

@Composable
fun SectionTitle(title: String, label: String? = null, action: (() -> Unit)? = null) {
    // The title takes weight 1f, so it fills the free width and pushes any button to the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        // The button appears only when both a label and an action are given; either one alone
        // shows nothing.
        if (label != null && action != null) TextButton(onClick = action) { Text(label) }
    }
}

@Composable
fun PCard(modifier: Modifier = Modifier, accent: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = panel),
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The optional accent is a short 26×3 dp pill above the content, spaced like any other
            // child of the column.
            if (accent != null) Box(Modifier.width(26.dp).height(3.dp).background(accent, CircleShape))
            content()
        }
    }
}

/**
 * Upper-casing uses the Turkish locale, so a dotted "i" becomes "İ" rather than "I".
 */
@Composable fun Label(text: String, color: Color = muted) =
    Text(text.uppercase(Locale("tr", "TR")), style = MaterialTheme.typography.labelSmall, color = color)

@Composable fun EmptyCard(title: String, message: String, actionLabel: String? = null, action: (() -> Unit)? = null) = PCard(accent = sage) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(message, color = muted, style = MaterialTheme.typography.bodyMedium)
    // As in SectionTitle, the button needs both its label and its action.
    if (actionLabel != null && action != null) FilledTonalButton(onClick = action) { Text(actionLabel) }
}

@Composable
fun Metric(value: String, label: String, color: Color = cream, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, color = color, style = MaterialTheme.typography.headlineMedium)
        Text(label, color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun RoutePlot(intent: List<Double>, actual: List<Double>, height: Int = 150, actualColor: Color = sage) {
    // The scale always includes zero as a baseline.
    val min = (intent + actual + listOf(0.0)).minOrNull() ?: 0.0
    val max = (intent + actual + listOf(0.0)).maxOrNull() ?: 1.0
    // Both series share one range. For intent [2, 5] and actual [3], min is 0 and max is 5, so
    // span is 5. If every value is 0, span is raised to 1, which avoids dividing by zero.
    val span = (max - min).coerceAtLeast(1.0)
    // The drawing lambda is rebuilt only when the range, either list or the colour changes; lists
    // are compared by equality.
    val draw: DrawScope.() -> Unit = remember(min, span, intent, actual, actualColor) {
        {
            val pad = 4.dp.toPx()
            val top = 8.dp.toPx()
            val grid = Color(0xFF344652)
            // Four grid lines are spaced evenly from the top inset to the bottom inset, the same
            // band that y() maps values into.
            repeat(4) {
                val y = top + it * (size.height - top * 2) / 3f
                drawLine(grid, Offset(pad, y), Offset(size.width - pad, y), 1f)
            }
            // The value min maps to height - top, the bottom of the band, and min + span maps to
            // top. With span 5 and a 150 px band, the value 3 lands 90 px above the bottom inset.
            fun y(value: Double) = (size.height - top - ((value - min) / span) * (size.height - top * 2)).toFloat()
            fun draw(series: List<Double>, color: Color, dashed: Boolean = false) {
                if (series.isEmpty()) return
                // A single-point series gets denominator 1, so its only point sits at x = pad
                // instead of dividing by zero.
                val denominator = (series.size - 1).coerceAtLeast(1)
                val path = Path()
                series.forEachIndexed { index, value ->
                    val x = pad + index * (size.width - pad * 2) / denominator
                    if (index == 0) path.moveTo(x, y(value)) else path.lineTo(x, y(value))
                }
                // A one-point path is not stroked; that series shows only the end dot drawn below.
                if (series.size > 1) drawPath(
                    path,
                    color,
                    style = Stroke(
                        width = 3.dp.toPx(),
                        cap = StrokeCap.Round,
                        pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null,
                    ),
                )
                // The last point's x is recomputed with the same formula, so the dot sits on the
                // line's final vertex.
                val x = pad + (series.size - 1) * (size.width - pad * 2) / denominator
                drawCircle(color, 4.dp.toPx(), Offset(x, y(series.last())))
            }
            // The dashed intent line is drawn first, so the actual line is painted over it where
            // they cross.
            draw(intent, muted, true); draw(actual, actualColor)
        }
    }
    // The vertical padding sits inside the fixed height, so the drawing area is 24 dp shorter than
    // height.
    Canvas(Modifier.fillMaxWidth().height(height.dp).padding(vertical = 12.dp), onDraw = draw)
}

@Composable
fun LegendDot(color: Color, label: String) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    Box(Modifier.size(7.dp).background(color, CircleShape)); Text(label, style = MaterialTheme.typography.bodyMedium, color = muted)
}

// Whole numbers print without decimals; others with one decimal in Turkish format.
fun amount(value: Double) = if (abs(value - value.toInt()) < 0.001) value.toInt().toString() else String.format(Locale("tr", "TR"), "%.1f", value)
/**
 * Only positive values get "+": zero prints as "0", and negatives keep the "-" that amount already
 * writes.
 */
fun signed(value: Double) = (if (value > 0) "+" else "") + amount(value)

/** A dialog with a scrolling body; without onSend it offers only "Kapat". */
@Composable
fun Modal(
    title: String,
    onDismiss: () -> Unit,
    onSend: (() -> Unit)? = null,
    sendLabel: String = "Kaydet",
    content: @Composable ColumnScope.() -> Unit,
) {
    // Without onSend the confirm slot is empty, and the dismiss button and outside taps both call
    // onDismiss. The body scrolls so that long content still fits in the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = raised,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = { if (onSend != null) TextButton(onClick = onSend) { Text(sendLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(if (onSend != null) "Vazgeç" else "Kapat") } },
    )
}

/** One choice out of (value, label) pairs. */
@Composable
fun ChoiceList(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column {
        options.forEach { (value, label) ->
            Row(Modifier.fillMaxWidth().selectable(value == selected, onClick = { onSelect(value) }), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(value == selected, { onSelect(value) })
                Text(label)
            }
        }
    }
}

/**
 * Only the tint tracks selection; contentDescription is null.
 */
@Composable
fun NavIcon(icon: ImageVector, selected: Boolean) = Icon(icon, contentDescription = null, tint = if (selected) bg else muted)

/** The bar that offers to take the last record back. */
@Composable
fun UndoBar(text: String, onUndo: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().background(raised, RoundedCornerShape(16.dp)).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes weight 1f, so the "Geri al" button always stays at the right end.
        Text(text, Modifier.weight(1f))
        TextButton(onClick = onUndo) { Text("Geri al") }
    }
}

/** [filled] of [total] marks in a ring, the rest drawn in [track]. */
@Composable
fun Seal(filled: Int, total: Int, color: Color, track: Color) {
    Canvas(Modifier.size(44.dp)) {
        // Each of the total segments gets an equal share of the circle. For example, total 4 gives
        // 90°.
        val sweep = 360f / total
        // Segments start at -90° (twelve o'clock) and run clockwise. Each is trimmed by 4° at both
        // ends, so with 90° shares an arc starts at -86° and sweeps 82°. Indexes below filled use
        // color, and the rest use track.
        repeat(total) { index ->
            drawArc(if (index < filled) color else track, -90f + index * sweep + 4f, sweep - 8f, false, style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}
