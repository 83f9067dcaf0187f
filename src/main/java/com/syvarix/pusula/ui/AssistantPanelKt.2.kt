package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.assistant.AssistantUi
import com.syvarix.pusula.assistant.DayRoutineRow
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

// Card for one learned day routine with its decision, edit and habit-link actions.
@Composable
private fun RoutineCard(
    r: DayRoutineRow,
    ui: AssistantUi,
    state: PusulaState,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
    manager: AssistantManager,
    dispatch: (UiCommand) -> Unit,
) {
    var link by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf(false) }
    PCard {
        // Weekday 0 marks a pattern without enough day-specific samples; other values go to
        // DayOfWeek.of, which accepts only 1 to 7.
        Text("${r.activity} · ${if (r.weekday == 0) "Genel örüntü · güne özel yeterli örnek yok" else DayOfWeek.of(r.weekday).getDisplayName(TextStyle.FULL, Locale("tr"))} · ${minuteText(r.minute)}")
        Text("${r.dates} farklı tarihte doğruladın; aynı saat çevresinde ${r.totalDates} gün yanıt var. Yaklaşık ${r.duration} dakika.", color = muted)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The label follows the decision, but the button stays enabled, so an already
            // confirmed routine can be confirmed again.
            TextButton(onClick = { run { manager.confirmRoutine(r) } }, enabled = !busy) { Text(if (r.decision == "confirmed") "Onaylandı" else "Onayla") }
            TextButton(onClick = { edit = true }, enabled = !busy) { Text("Düzenle") }
            TextButton(onClick = { run { manager.dismissRoutine(r) } }, enabled = !busy) { Text("Şimdilik hayır") }
        }
        if (r.decision == "confirmed") {
            // Reminders open only after four weeks (28 days) of learning.
            val reminderOpen = System.currentTimeMillis() - ui.settings.startedAt >= 2_419_200_000L
            TextButton(onClick = { run { manager.completeRoutine(r) } }, enabled = !busy && reminderOpen) { Text("Bildirim de istiyorum") }
            if (!reminderOpen) Text("Rutin hatırlatmaları dört haftalık öğrenmeden sonra açılır.", color = muted)
            TextButton(onClick = { link = true }, enabled = !busy) { Text("Pusulada alışkanlığı göster") }
            val h = state.habits.find { it.id == r.habitId }
            if (h != null) {
                Text("Bağlı alışkanlık: ${h.name}")
                // A good linked habit whose activity ended within the last two hours
                // may settle an open opportunity of today.
                val session = ui.entries.find {
                    // The range keeps only entries that ended between now and 7,200,000 ms (two
                    // hours) ago; an end time in the future gives a negative difference and is
                    // excluded.
                    it.activity == r.activity && System.currentTimeMillis() - it.endAt in 0..7_200_000L
                }
                // Opportunities are computed only for a good habit with a recent session, which
                // keeps the lookup off the path of every other card.
                val opportunity = if (h.kind == HabitKind.GOOD && session != null) {
                    PusulaEngine
                        .opportunities(state, PusulaEngine.today(state, System.currentTimeMillis()), System.currentTimeMillis())
                        .find { it.habitId == h.id && it.status == OpportunityStatus.OPEN }
                } else {
                    null
                }
                if (opportunity != null) {
                    // This flag is remembered only while the opportunity exists, so an open
                    // confirmation is dropped if the opportunity stops being open.
                    var check by remember { mutableStateOf(false) }
                    Button(onClick = { check = true }) { Text("Ver: doğru eylem") }
                    if (check) AlertDialog(
                        onDismissRequest = { check = false },
                        confirmButton = { TextButton(onClick = { dispatch(UiCommand.ResolveOpportunity(opportunity.id)); check = false }) { Text("Onayla") } },
                        dismissButton = { TextButton(onClick = { check = false }) { Text("Vazgeç") } },
                        title = { Text(h.name) },
                        text = { Text("Emin misiniz?") },
                    )
                }
            }
        }
    }
    // Only unarchived habits are offered, and the dialog closes inside the run block, after
    // linkHabit or unlinkHabit returns.
    if (link) AlertDialog(
        onDismissRequest = { link = false },
        title = { Text("Alışkanlıklar") },
        confirmButton = { TextButton(onClick = { link = false }) { Text("Kapat") } },
        text = { Column { state.habits.filter { it.archivedAt == null }.forEach { h ->
            TextButton(onClick = { run { manager.linkHabit(r, h); link = false } }, enabled = !busy) { Text(h.name) }
        }; TextButton(onClick = { run { manager.unlinkHabit(r); link = false } }, enabled = !busy) { Text("Bağlantıyı kaldır") } } },
    )
    // The callback clears the flag, so the editor closes when EditRoutine reports it is done.
    if (edit) EditRoutine(r, manager) { edit = false }
}
