package com.syvarix.pusula.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.syvarix.pusula.assistant.DaySettings

@Composable
private fun AssistantSetup(
    settings: DaySettings,
    busy: Boolean,
    error: String?,
    close: () -> Unit,
    requestUsage: () -> Unit,
    save: (Int, Int) -> Unit,
) {
    // Opens a 24-hour time picker preset to the given minute of the day and reports the picked minute.
    fun choose(context: Context, value: Int, set: (Int) -> Unit) {
        // Picker callback packs the time as minute of the day, e.g. 23:30 gives 23 * 60 + 30 =
        // 1410; value / 60 and value % 60 split it back to preset the dialog.
        TimePickerDialog(context, { _, hour, minute -> set(hour * 60 + minute) }, value / 60, value % 60, true).show()
    }

    val context = LocalContext.current
    // Seeded from settings only on first composition; rememberSaveable keeps the user's picks
    // across recreation instead of resetting them to settings.
    val startState = rememberSaveable { mutableIntStateOf(settings.sleepMinute) }
    val endState = rememberSaveable { mutableIntStateOf(settings.wakeMinute) }
    // Saving stays disabled while busy or when sleep and wake minutes are equal, and dismissing is
    // ignored while busy so the dialog stays open during a save.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            TextButton(
                onClick = { save(startState.intValue, endState.intValue) },
                enabled = !busy && startState.intValue != endState.intValue,
            ) { Text(if (busy) "Kaydediliyor" else "İzni ver ve başla") }
        },
        dismissButton = { TextButton(onClick = { if (!busy) close() }) { Text("Vazgeç") } },
        title = { Text("Akıllı günlük notu", fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Text("Uyanık olduğunda kısa sorular sorarım. Günde en fazla 20; sorular arasında en az 30 dakika olur. Yanıt vermediğinde ara veririm.")
                TextButton(
                    onClick = { choose(context, startState.intValue) { startState.intValue = it } },
                    enabled = !busy,
                ) { Text("Uyku saati ${formatMinute(startState.intValue)}") }
                TextButton(
                    onClick = { choose(context, endState.intValue) { endState.intValue = it } },
                    enabled = !busy,
                ) { Text("Uyanma saati ${formatMinute(endState.intValue)}") }
                Text(
                    "Kullanım erişimini Ayarlar → Yerel veri toplama bölümünden açabilirsin. Konum ve sağlık kaynakları isteğe bağlıdır.",
                    color = muted,
                )
                TextButton(onClick = requestUsage, enabled = !busy) {
                    Text("Kullanım erişimini aç")
                }
                // Shown only when an error string is present.
                error?.let { Text(it, color = coral) }
            }
        },
    )
}
