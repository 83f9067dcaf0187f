package com.syvarix.pusula.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.assistant.AssistantNotifications
import com.syvarix.pusula.collection.CollectionSource
import com.syvarix.pusula.domain.PusulaState
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Assistant card: the current question, the multi-activity answer dialog and the journal modal.
@Composable
internal fun AssistantPanel(
    state: PusulaState,
    now: Long,
    dispatch: (UiCommand) -> Unit,
    openTrigger: Int = 0,
) {
    val context = LocalContext.current
    val app = context.applicationContext as PusulaApplication
    val manager = app.assistant
    val ui = manager.ui.collectAsStateWithLifecycle()
    var showJournal by rememberSaveable { mutableStateOf(false) }
    var setup by rememberSaveable { mutableStateOf(false) }
    var other by rememberSaveable { mutableStateOf(false) }
    var selectedActivities by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var custom by rememberSaveable { mutableStateOf("") }
    var editEntry by rememberSaveable { mutableStateOf<String?>(null) }
    var undoId by rememberSaveable { mutableStateOf<String?>(null) }
    // error and busy use remember, not rememberSaveable, so both reset after recreation while the
    // other fields survive.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on openTrigger so each increment refreshes again; 0 means no open request.
    LaunchedEffect(openTrigger) {
        if (openTrigger > 0) {
            manager.refresh()
            // Without a pending question the journal opens instead.
            showJournal = manager.ui.value.question == null
        }
    }
    // Single-flight runner: while busy every other action is ignored. The action returns an error
    // message to show, or null on success.
    fun run(action: suspend () -> String?) {
        if (busy) return
        error = null
        busy = true
        scope.launch {
            error = action()
            busy = false
        }
    }
    fun answer(value: String) {
        // Cleared first so "Geri al" cannot undo an earlier answer while the new one is in flight.
        undoId = null
        // Resets the dialog state so the next question starts with no carried-over selection.
        if (other) {
            other = false
            custom = ""
            selectedActivities = emptyList()
        }
        run {
            val result = manager.answer(value)
            // Only set when the answer call returns, so the undo button appears after the save.
            undoId = result.undoId
            result.message
        }
    }
    // Times are shown in the profile's zone, not the device zone.
    val zone = ZoneId.of(state.profile.timeZone)
    fun clock(at: Long): String =
        Instant.ofEpochMilli(at).atZone(zone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
    PCard(accent = sage) {
        Text("Günüm", style = MaterialTheme.typography.titleMedium)
        val question = ui.value.question
        if (question == null) {
            Text(ui.value.status, color = Muted)
            if (!ui.value.settings.enabled) {
                Button({ setup = true }) { Text("Kurulum") }
            }
        } else {
            Text("${clock(question.startAt)}–${clock(question.endAt)} arasında ne yaptın?")
            if (question.prediction.isNotBlank()) {
                Text("Tahmin: ${question.prediction}", color = Muted)
                Button({ answer(question.prediction) }, enabled = !busy) { Text("Tahminim doğru") }
            }
            // The prediction already has its own button, so it is left out here; at most three
            // suggestions.
            ui.value.suggestions
                .filter { it != question.prediction }
                .take(3)
                .forEach { suggestion ->
                OutlinedButton({ answer(suggestion) }, enabled = !busy) { Text(suggestion) }
            }
            // Both buttons open the same dialog with an empty selection.
            TextButton({ selectedActivities = emptyList(); other = true }, enabled = !busy) { Text("Bu değil") }
            TextButton({ selectedActivities = emptyList(); other = true }, enabled = !busy) { Text("Başka bir şey") }
            Row {
                TextButton({ run { manager.answerNone(question); null } }, enabled = !busy) { Text("Hiçbiri") }
                TextButton({ run { manager.skip(question); null } }, enabled = !busy) { Text("Atla") }
            }
        }
        undoId?.let { id -> TextButton({ run { manager.undo(id); undoId = null; null } }, enabled = !busy) { Text("Geri al") } }
        error?.let { Text(it, color = Coral) }
        Row {
            TextButton({ showJournal = true }) { Text("Günlük") }
            if (ui.value.settings.enabled) TextButton({ run { manager.refresh(); null } }, enabled = !busy) { Text("Yenile") }
        }
    }
    if (setup) {
        AssistantSetup(
            ui.value.settings,
            busy,
            error,
            { setup = false },
            { app.collection.enable(CollectionSource.USAGE, true); try { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:${context.packageName}"))) } catch (_: ActivityNotFoundException) { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) } },
            { sleep, wake -> run { manager.schedule(sleep, wake); setup = false; null } }
        )
    }
    // The dialog hides if the question disappears, for example after a refresh, even though other
    // stays true.
    if (other && ui.value.question != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) other = false },
            confirmButton = {
                TextButton({
                    // Selected chips plus trimmed custom text, blanks dropped, duplicates removed,
                    // saved as one answer. For example, ["Yürüyüş", "Müzik"] with custom " Müzik "
                    // gives "Yürüyüş + Müzik".
                    val value = (selectedActivities + custom.trim()).filter(String::isNotBlank).distinct().joinToString(" + ")
                    answer(value)
                }, enabled = !busy && (selectedActivities + custom.trim()).filter(String::isNotBlank).distinct().joinToString(" + ").length in 1..100) { Text("Kaydet") }
            },
            dismissButton = {
                TextButton({
                    // Reads the question at click time rather than the one captured when the
                    // dialog opened.
                    val current = ui.value.question
                    if (current != null) run { manager.skip(current); other = false; null }
                }, enabled = !busy) { Text("Atla") }
            },
            title = { Text("Başka bir şey") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("Aynı zaman aralığında yaptıklarını seç. Birlikte tek yanıt olarak saklanır; süre iki kez sayılmaz.")
                    // The prediction is listed first; with the suggestions, at most eight unique
                    // chips.
                    val predicted = ui.value.question?.prediction?.takeIf(String::isNotBlank)?.let(::listOf).orEmpty()
                    (predicted + ui.value.suggestions).distinct().take(8).forEach { option ->
                        FilterChip(
                            selected = option in selectedActivities,
                            onClick = { selectedActivities = if (option in selectedActivities) selectedActivities - option else selectedActivities + option },
                            label = { Text(option) },
                            enabled = !busy,
                        )
                    }
                    // Caps only the typed text; the joined answer can still pass 100, which
                    // disables "Kaydet".
                    OutlinedTextField(custom, { custom = it.take(100) }, label = { Text("Başka ekle (isteğe bağlı)") }, enabled = !busy)
                    val preview = (selectedActivities + custom.trim()).filter(String::isNotBlank).distinct().joinToString(" + ")
                    Text("${preview.length}/100 karakter", color = Muted)
                    error?.let { Text(it, color = Coral) }
                }
            },
        )
    }
    if (showJournal) {
        Modal("Günlüğüm ve rutinlerim", { showJournal = false }, null) {
            Text("Yanıtlar ve öğrenilen düzenler yalnız bu telefonda saklanır.", color = Muted)
            if (ui.value.settings.enabled) {
                Row {
                    TextButton({ run { manager.refresh(); null } }, enabled = !busy) { Text("Şimdi öğren") }
                    TextButton({ setup = true }) { Text("Kurulum") }
                }
                TextButton({ AssistantNotifications.settings(app, false) }) { Text("Bildirim ayarları") }
                TextButton({ AssistantNotifications.settings(app) }) { Text("Ayarları aç") }
                TextButton({ AssistantNotifications.show(app, "Pusula · Günüm", "Gününle ilgili iletişim penceresi.", "journal") }) { Text("Test bildirimi") }
                Text("Baloncuk simgesine dokununca tek soru açılır. Android izin vermezse normal bildirim kullanılır.", color = Muted)
            } else Button({ setup = true }) { Text("Kurulum") }
            error?.let { Text(it, color = Coral) }
            Text("Doğruladığın etkinlikler", style = MaterialTheme.typography.titleMedium)
            if (ui.value.entries.isEmpty()) Text("Henüz yanıt kaydı yok.", color = Muted)
            // The journal shows at most 100 entries.
            ui.value.entries.take(100).forEach { entry -> TextButton({ editEntry = entry.id }) { Text(entry.text) } }
            Text("Sensör gözlemleri · son 12 saat", style = MaterialTheme.typography.titleMedium)
            Text("Gözlemler tek başına yaptığın etkinliği kanıtlamaz.", color = Muted)
            ui.value.observations.forEach { Text(it, color = Muted) }
            Text("Öğrenilen rutinler · tahmin", style = MaterialTheme.typography.titleMedium)
            if (ui.value.routines.isEmpty()) Text("Bir rutin için farklı tarihlerde en az üç doğrulama gerekir. İlk değerlendirme dört haftalık kullanımın ardından yapılabilir.", color = Muted)
            ui.value.routines.forEach { routine ->
                RoutineCard(routine, ui.value, state, busy, { action -> run(action) }, manager, dispatch)
            }
            // Kept inside the modal, so a pending confirmation is dropped when the journal closes.
            var confirmClear by remember { mutableStateOf(false) }
            TextButton({ confirmClear = true }, enabled = !busy) { Text("Hepsini temizle") }
            if (confirmClear) {
                AlertDialog({ confirmClear = false }, { TextButton({ run { manager.clearAll(false); confirmClear = false; null } }) { Text("Temizle") } }, dismissButton = { TextButton({ confirmClear = false }) { Text("Vazgeç") } }, title = { Text("Hepsini temizle?") }, text = { Text("Rutinler ve doğrulanmış emin olmayanlar temizlenecek; yanıt kayıtları korunacak.") })
            }
        }
    }
    // The editor stays open only while an entry with that id still exists.
    ui.value.entries.firstOrNull { it.id == editEntry }?.let { entry ->
        EditDayEntry(entry, state.profile.timeZone, manager, { editEntry = null })
    }
}
