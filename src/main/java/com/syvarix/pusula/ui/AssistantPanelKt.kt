package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.assistant.AssistantUi
import com.syvarix.pusula.assistant.DayQuestionRow
import com.syvarix.pusula.assistant.DayRoutineRow
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun readUi(ui: State<AssistantUi>) = ui.value

private fun readShow(show: MutableState<Boolean>) = show.value

private fun writeShow(show: MutableState<Boolean>, value: Boolean) { show.value = value }

private fun readSetup(setup: MutableState<Boolean>) = setup.value

internal fun writeSetup(setup: MutableState<Boolean>, value: Boolean) { setup.value = value }

private fun readOther(other: MutableState<Boolean>) = other.value

internal fun writeOther(other: MutableState<Boolean>, value: Boolean) { other.value = value }

private fun readSelectedActivities(selectedActivities: MutableState<List<String>>) = selectedActivities.value

private fun writeSelectedActivities(selectedActivities: MutableState<List<String>>, value: List<String>) { selectedActivities.value = value }

private fun readCustom(custom: MutableState<String>) = custom.value

private fun writeCustom(custom: MutableState<String>, value: String) { custom.value = value }

private fun readEditId(editId: MutableState<String?>) = editId.value

private fun writeEditId(editId: MutableState<String?>, value: String?) { editId.value = value }

private fun readUndoId(undoId: MutableState<String?>) = undoId.value

internal fun writeUndoId(undoId: MutableState<String?>, value: String?) { undoId.value = value }

internal fun readError(error: MutableState<String?>) = error.value

internal fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun readBusy(busy: MutableState<Boolean>) = busy.value

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

// Runs one action at a time; a call while another is still busy is ignored.
internal fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // The busy flag is set synchronously, before the coroutine starts, so a second tap arriving
    // before launch runs is still rejected.
    if (readBusy(busy)) return
    writeBusy(busy, true)
    // Clearing the previous error first keeps an old message from sitting next to a new attempt.
    writeError(error, null)
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the scope is not shown to the user as an
            // error.
            if (e is CancellationException) throw e
            writeError(error, e.message ?: "İşlem tamamlanamadı; tekrar deneyebilirsin.")
        } finally {
            // The flag clears on success, failure and cancellation alike, so the panel can never
            // stay locked.
            writeBusy(busy, false)
        }
    }
}

internal fun clock(zone: ZoneId, at: Long): String =
    Instant.ofEpochMilli(at).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))

private fun answer(
    ui: State<AssistantUi>,
    manager: AssistantManager,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    undoId: MutableState<String?>,
    other: MutableState<Boolean>,
    custom: MutableState<String>,
    selectedActivities: MutableState<List<String>>,
    activity: String,
) {
    // With no current question, nothing runs and busy is left untouched.
    val question: DayQuestionRow = readUi(ui).question ?: return
    runAction(scope, busy, error) {
        manager.answer(question.id, activity)
        // These fields reset only after manager.answer returns, so a failed answer keeps the typed
        // text and selections for a retry.
        writeUndoId(undoId, question.id)
        writeOther(other, false)
        writeCustom(custom, "")
        writeSelectedActivities(selectedActivities, emptyList())
    }
}

/**
 * 75 gives "01:15"; values of 1440 or more are not wrapped, so 1500 gives "25:00".
 */
internal fun minuteText(minute: Int): String = String.format("%02d:%02d", minute / 60, minute % 60)

// Card for one learned day routine with its decision, edit and habit-link actions.
@Composable
internal fun RoutineCard(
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
            TextButton(onClick = { run { manager.routine(r.id, "confirmed", r.remind, r.habitId) } }, enabled = !busy) { Text(if (r.decision == "confirmed") "Onaylandı" else "Onayla") }
            TextButton(onClick = { edit = true }, enabled = !busy) { Text("Düzenle") }
            TextButton(onClick = { run { manager.routine(r.id, "rejected", false, r.habitId) } }, enabled = !busy) { Text("Şimdilik hayır") }
        }
        if (r.decision == "confirmed") {
            // Reminders open only after four weeks (28 days) of learning.
            val reminderOpen = System.currentTimeMillis() - ui.settings.startedAt >= 2_419_200_000L
            TextButton(onClick = { run { manager.routine(r.id, "confirmed", true, r.habitId) } }, enabled = !busy && reminderOpen) { Text("Bildirim de istiyorum") }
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
                        confirmButton = { TextButton(onClick = { dispatch(UiCommand.Complete(opportunity.id)); check = false }) { Text("Onayla") } },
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
            TextButton(onClick = { run { manager.routine(r.id, r.decision, r.remind, h.id); link = false } }, enabled = !busy) { Text(h.name) }
        }; TextButton(onClick = { run { manager.routine(r.id, r.decision, r.remind, ""); link = false } }, enabled = !busy) { Text("Bağlantıyı kaldır") } } },
    )
    // The callback clears the flag, so the editor closes when EditRoutine reports it is done.
    if (edit) EditRoutine(r, manager) { edit = false }
}
