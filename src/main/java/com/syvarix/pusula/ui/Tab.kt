/*
 * Lists the app's navigation tabs, each pairing a display title with an outlined Material icon.
 */
package com.syvarix.pusula.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order in which entries and values() return
 * them, so reordering changes both.
 */
enum class Tab(val title: String, val icon: ImageVector) {
    TODAY("Bugün", Icons.Outlined.CheckCircle),
    ROUTES("Rotalar", Icons.Outlined.Timeline),
    FUTURES("Gelecek", Icons.Outlined.Explore),
    LIFE("Hayat", Icons.Outlined.FavoriteBorder),
    SETTINGS("Ayarlar", Icons.Outlined.Tune),
    DEVELOPMENT("Development", Icons.Outlined.Code)
}
