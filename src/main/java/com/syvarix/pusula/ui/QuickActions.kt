/*
 * Shows a quick-actions section: it builds the available actions from the state, shows the pinned
 * ones as buttons in rows of two, and opens a modal to reorder, remove or add pins or to ask the
 * launcher for a home-screen shortcut. Pinned ids persist in private shared preferences. Every
 * change goes through quickStore, which updates the Compose state and the stored string together
 * so the screen and storage agree. Each action is a string id such as "history" or "good:<habit
 * id>" that is handed to perform, and shortcuts carry the same id in an intent extra.
 */
package com.syvarix.pusula.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.R
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.PusulaState

/**
 * Intent extra key holding the action id inside a pinned shortcut; whatever handles the launch
 * intent must read this same key.
 */
const val QUICK_EXTRA = "pusula_quick_action"

@Composable
fun QuickActions(
    state: PusulaState,
    perform: (String) -> Unit
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("quick_actions", Context.MODE_PRIVATE) }
    // Read once and then kept across recompositions. With no stored value, three fixed actions are
    // pinned. Blank segments are dropped, so an empty stored string gives no pins, and take(4)
    // caps the list at four.
    val pinned = remember {
        mutableStateOf(
            prefs.getString(
                "pins",
                "history|single|decision"
            )!!.split('|').filter { it.isNotBlank() }.take(4)
        )
    }
    var tuning by rememberSaveable { mutableStateOf(false) }
    val pinMessage = remember { mutableStateOf<String?>(null) }
    val options = quickOptions(state)

    Text("Hızlı işlemler", style = MaterialTheme.typography.titleMedium)
    // Ids with no current option, such as a habit that has since been archived, get no button but
    // stay in storage. For example, three matching pins give one row of two and one row of one.
    pinned.value.mapNotNull { id -> options.firstOrNull { it.first == id } }.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            row.forEach { item ->
                OutlinedButton(
                    onClick = { perform(item.first) },
                    modifier = Modifier.weight(1f)
                ) { Text(item.second) }
            }
        }
    }
    TextButton(onClick = { tuning = true }) { Text("Ana ekrandakileri kur") }

    if (tuning) {
        Modal("Hızlı işlemler · en fazla dört", { tuning = false }) {
            pinMessage.value?.let { Text(it, color = muted) }
            // Ids without a current option leave the lambda early through the labeled return, so
            // they get no editor row.
            pinned.value.forEachIndexed { index, id ->
                val label = options.firstOrNull { it.first == id }?.second ?: return@forEachIndexed
                Text(label)
                Row {
                    if (index > 0) {
                        // Removing and then inserting at index - 1 swaps the entry with the one
                        // before it, for example [a, b, c] at index 2 becomes [a, c, b].
                        TextButton(onClick = {
                            val list = pinned.value.toMutableList()
                            list.removeAt(index)
                            list.add(index - 1, id)
                            quickStore(prefs, pinned, list)
                        }) { Text("Yukarı") }
                    }
                    if (index < pinned.value.lastIndex) {
                        TextButton(onClick = {
                            val list = pinned.value.toMutableList()
                            list.removeAt(index)
                            list.add(index + 1, id)
                            quickStore(prefs, pinned, list)
                        }) { Text("Aşağı") }
                    }
                    // List minus drops the first element equal to id and leaves the rest in order.
                    TextButton(onClick = {
                        quickStore(prefs, pinned, pinned.value - id)
                    }) { Text("Kaldır") }
                }
            }
            options.forEach { (id, label) ->
                Text(label)
                Row {
                    if (id !in pinned.value) {
                        // Disabled once four ids are pinned, and take(4) bounds the list as well.
                        TextButton(
                            onClick = { quickStore(prefs, pinned, (pinned.value + id).take(4)) },
                            enabled = pinned.value.size < 4
                        ) { Text("Ekle") }
                    }
                    // A shortcut can be requested for any option, pinned or not, but only when the
                    // launcher supports pin requests.
                    if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                        // The shortcut id is "quick:" plus the action id. CLEAR_TOP with
                        // SINGLE_TOP lets a MainActivity already on top of the task receive the
                        // intent instead of a new instance being started. A true result from
                        // requestPinShortcut only means the request was sent, which the message
                        // reflects.
                        TextButton(onClick = {
                            val shortcut = ShortcutInfoCompat.Builder(context, "quick:$id")
                                .setShortLabel(label.take(40))
                                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_pusula))
                                .setIntent(
                                    ShortcutAuthorization.attach(
                                        context,
                                        Intent(context, MainActivity::class.java)
                                        .setAction(Intent.ACTION_VIEW)
                                        .putExtra(QUICK_EXTRA, id)
                                        .addFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        )
                                    )
                                )
                                .build()
                            pinMessage.value = if (ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
                                "Ana ekran isteği Android'e iletildi."
                            } else {
                                "Bu başlatıcı kısayolu ekleyemedi."
                            }
                        }) { Text("Tek işlem") }
                    }
                }
            }
        }
    }
}

/**
 * The three fixed actions come first, then actions for habits that are not archived. A GOOD habit
 * adds one entry and any other kind adds two, so this order is the order of the editor list.
 */
fun quickOptions(state: PusulaState): List<Pair<String, String>> = buildList {
    add("history" to "Günlük / düzelt")
    add("single" to "Davranış kaydet")
    add("decision" to "Karar verdim")
    state.habits.filter { it.archivedAt == null }.forEach { habit ->
        if (habit.kind == HabitKind.GOOD) {
            add("good:${habit.id}" to "${habit.name} · Yaptım")
        } else {
            add("bad:${habit.id}" to "${habit.name} · Oldu")
            add("avoid:${habit.id}" to "${habit.name} · Yapmadım")
        }
    }
}

// Pinned ids are kept in order as a "|"-separated list.
private fun quickStore(
    prefs: SharedPreferences,
    pins: MutableState<List<String>>,
    value: List<String>
) {
    // Setting the state first lets the UI recompose at once, while apply writes the preferences in
    // the background.
    pins.value = value
    prefs.edit().putString("pins", value.joinToString("|")).apply()
}
