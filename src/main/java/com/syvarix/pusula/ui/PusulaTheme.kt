package com.syvarix.pusula.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Colors are ARGB with an 0xFF alpha byte, so every shared color is fully opaque.
 */
internal val night = Color(0xFF101C25)
internal val panel = Color(0xFF192934)
internal val raised = Color(0xFF223641)
internal val cream = Color(0xFFF4F0E5)
internal val sage = Color(0xFFB8D6BE)
internal val coral = Color(0xFFEBA68F)
internal val muted = Color(0xFF9CAFBB)
internal val gold = Color(0xFFE4CB95)
// Screen background and body text, as the shell names them.
internal val bg = night
internal val text = cream

/**
 * Only a dark scheme exists, so the app always renders dark whatever the system setting.
 */
@Composable fun PusulaTheme(content: @Composable () -> Unit) {
    // Decorative editorial hierarchy: serif is only for display/heading; controls stay sans-serif.
    val editorial = FontFamily.Serif
    // Error reuses coral, the secondary color. Outline is the one unnamed color. Title, body and
    // label styles leave fontFamily unset, so they stay sans-serif.
    MaterialTheme(colorScheme = darkColorScheme(primary = sage, onPrimary = night, secondary = coral, onSecondary = night, background = night, onBackground = cream, surface = panel, onSurface = cream, surfaceVariant = raised, onSurfaceVariant = muted, error = coral, outline = Color(0xFF43535E)), typography = Typography(
        headlineLarge = TextStyle(fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Normal, fontFamily = editorial),
        headlineMedium = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontFamily = editorial),
        titleLarge = TextStyle(fontSize = 21.sp, lineHeight = 28.sp, fontWeight = FontWeight.Medium),
        titleMedium = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium), bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 25.sp), bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 22.sp), labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium), labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
    ), content = content)
}
