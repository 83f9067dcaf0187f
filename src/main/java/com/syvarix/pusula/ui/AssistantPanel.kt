/*
 * Compose UI for the day assistant. The card shows the manager's pending question for a time
 * window. The user can accept the prediction, pick a suggestion, combine several activities in one
 * answer, skip or undo. Side dialogs cover setup (sleep and wake minutes plus usage access), a
 * journal of answered entries, observations and learned routines, and editors for one entry or
 * routine. Data flows one way: `AssistantManager.ui` is collected into a State that drives every
 * screen, and each user action calls a suspend manager method on a composition coroutine scope. A
 * `busy` flag lets only one such call start at a time, and any error text shows inline. Small
 * MutableState accessors and `runAction` repeat the same busy and error pattern outside a
 * composable.
 */
package com.syvarix.pusula.ui

import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.assistant.AssistantNotifications
import com.syvarix.pusula.assistant.AssistantUi
import com.syvarix.pusula.assistant.DayEntryRow
import com.syvarix.pusula.assistant.DayQuestionRow
import com.syvarix.pusula.assistant.DayRoutineRow
import com.syvarix.pusula.assistant.DaySettings
import com.syvarix.pusula.collection.CollectionSource
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Assistant card: the current question, the multi-activity answer dialog and the journal modal.
@Composable
internal fun AssistantPanel(
    state: PusulaState,
    now: Long,
    dispatch: (UiCommand) -> Unit,
    openTrigger: Int = 0,
) {
    // Used both to reach the application object and to start the system settings activity from
    // setup.
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application class is PusulaApplication; the
    // assistant manager and the collection switches are both reached through it.
    val app = context.applicationContext as PusulaApplication
    val manager = app.assistant
    // Collection follows the lifecycle, so updates stop while the screen is below the started
    // state. Reading `ui.value` during composition makes each part of this panel recompose when
    // the manager publishes a new AssistantUi.
    val ui = manager.ui.collectAsStateWithLifecycle()
    // The flags saved with rememberSaveable survive recreation, so an open dialog or pending undo
    // comes back after rotation. `error` and `busy` below use plain remember, so a recreated
    // screen starts idle and without an error.
    var showJournal by rememberSaveable { mutableStateOf(false) }
    var setup by rememberSaveable { mutableStateOf(false) }
    var other by rememberSaveable { mutableStateOf(false) }
    var selectedActivities by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var custom by rememberSaveable { mutableStateOf("") }
    var editEntry by rememberSaveable { mutableStateOf<String?>(null) }
    var undoId by rememberSaveable { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on `openTrigger`, so the effect runs again each time the caller raises the value. The
    // default 0 does nothing on first composition. The refresh is awaited before the question is
    // read, so the choice of journal or question uses fresh data.
    LaunchedEffect(openTrigger) {
        if (openTrigger > 0) {
            manager.refresh()
            // Without a pending question the journal opens instead.
            showJournal = manager.ui.value.question == null
        }
    }
    // Panel-wide action runner. A second tap while an action runs is dropped. The action's return
    // value becomes the shown error, so an action that returns null clears any earlier message;
    // `busy` is reset after the action returns.
    fun run(action: suspend () -> String?) {
        if (busy) return
        error = null
        busy = true
        scope.launch {
            error = action()
            busy = false
        }
    }
    // The undo button is hidden first so it cannot target an older answer while this one saves.
    // The multi-activity dialog is closed and its inputs cleared before the save starts. Nothing
    // is saved when the question has already gone, and `undoId` is set only after `manager.answer`
    // returns.
    fun answer(value: String) {
        undoId = null
        if (other) {
            other = false
            custom = ""
            selectedActivities = emptyList()
        }
        val question = ui.value.question ?: return
        run {
            manager.answer(question.id, value)
            undoId = question.id
            null
        }
    }
    // `ZoneId.of` throws for an unknown zone id, so the profile's zone must be valid. All times in
    // this panel are shown in that zone, not the device zone.
    val zone = ZoneId.of(state.profile.timeZone)
    // Drops the date and seconds: an instant that falls at 13:05:42 local time shows as "13:05".
    fun clock(at: Long): String =
        Instant.ofEpochMilli(at).atZone(zone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
    PCard(accent = sage) {
        Text("Günüm", style = MaterialTheme.typography.titleMedium)
        val question = ui.value.question
        // With no question the manager's status text is shown. The setup button appears only while
        // the assistant is disabled; otherwise setup is reachable from the journal.
        if (question == null) {
            Text(ui.value.status, color = muted)
            if (!ui.value.settings.enabled) {
                Button({ setup = true }) { Text("Kurulum") }
            }
        } else {
            Text("${clock(question.startAt)}–${clock(question.endAt)} arasında ne yaptın?")
            // The prediction gets a one-tap confirm only when it is not blank, and the answer sent
            // is the prediction text itself.
            if (question.prediction.isNotBlank()) {
                Text("Tahmin: ${question.prediction}", color = muted)
                Button({ answer(question.prediction) }, enabled = !busy) { Text("Tahminim doğru") }
            }
            // The prediction is removed so it is not offered twice, and at most three remain. For
            // example, suggestions [P, A, B, C, D] with prediction P show A, B and C.
            ui.value.suggestions
                .filter { it != question.prediction }
                .take(3)
                .forEach { suggestion ->
                OutlinedButton({ answer(suggestion) }, enabled = !busy) { Text(suggestion) }
            }
            // Both buttons open the same dialog with an empty selection and no typed text.
            TextButton({ selectedActivities = emptyList(); custom = ""; other = true }, enabled = !busy) { Text("Bu değil") }
            TextButton({ selectedActivities = emptyList(); custom = ""; other = true }, enabled = !busy) { Text("Başka bir şey") }
            Row {
                // Both buttons make the same skip call for the current question. The action
                // returns null, so a successful skip clears the error line.
                TextButton({ run { manager.skip(question.id); null } }, enabled = !busy) { Text("Hiçbiri") }
                TextButton({ run { manager.skip(question.id); null } }, enabled = !busy) { Text("Atla") }
            }
        }
        // The undo button stays visible until the undo finishes or another answer starts. It runs
        // through `run`, so it is disabled while any action is busy.
        undoId?.let { id -> TextButton({ run { manager.undo(id); undoId = null; null } }, enabled = !busy) { Text("Geri al") } }
        error?.let { Text(it, color = coral) }
        // The journal is always reachable; the manual refresh is offered only when the assistant
        // is enabled.
        Row {
            TextButton({ showJournal = true }) { Text("Günlük") }
            if (ui.value.settings.enabled) TextButton({ run { manager.refresh(); null } }, enabled = !busy) { Text("Yenile") }
        }
    }
    // The usage callback first switches on the USAGE collection source, then opens the
    // usage-access screen for this package. If no activity handles the package-specific URI, it
    // opens the general usage-access screen. The save callback enables the assistant with the
    // chosen minutes and closes setup only after `configure` returns.
    if (setup) {
        AssistantSetup(
            ui.value.settings,
            busy,
            error,
            { setup = false },
            { app.collection.enable(CollectionSource.USAGE, true); try { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:${context.packageName}"))) } catch (_: ActivityNotFoundException) { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) } },
            { sleep, wake -> run { manager.configure(enabled = true, sleep = sleep, wake = wake); setup = false; null } }
        )
    }
    // The dialog needs both the flag and a live question. If the question disappears, the dialog
    // hides even though `other` stays true.
    if (other && ui.value.question != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) other = false },
            confirmButton = {
                TextButton({
                    // Selected chips come first in tap order, then the trimmed typed text; blanks
                    // and duplicates are removed and the rest are joined with " + ". For example,
                    // chips [A, B] and typed " A " give "A + B". Save is enabled only when that
                    // same joined text has 1 to 100 characters. It stays disabled with no chip and
                    // blank text, and it also disables once added chips push the total past 100.
                    val value = (selectedActivities + custom.trim()).filter(String::isNotBlank).distinct().joinToString(" + ")
                    answer(value)
                }, enabled = !busy && (selectedActivities + custom.trim()).filter(String::isNotBlank).distinct().joinToString(" + ").length in 1..100) { Text("Kaydet") }
            },
            dismissButton = {
                TextButton({
                    // Reads the question at click time rather than the one captured when the
                    // dialog opened.
                    val current = ui.value.question
                    // The dialog closes only after the skip call returns.
                    if (current != null) run { manager.skip(current.id); other = false; null }
                }, enabled = !busy) { Text("Atla") }
            },
            title = { Text("Başka bir şey") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("Aynı zaman aralığında yaptıklarını seç. Birlikte tek yanıt olarak saklanır; süre iki kez sayılmaz.")
                    // Unlike the card, the chip list puts a non-blank prediction first, then the
                    // suggestions, with duplicates dropped and at most eight chips.
                    val predicted = ui.value.question?.prediction?.takeIf(String::isNotBlank)?.let(::listOf).orEmpty()
                    (predicted + ui.value.suggestions).distinct().take(8).forEach { option ->
                        FilterChip(
                            selected = option in selectedActivities,
                            onClick = { selectedActivities = if (option in selectedActivities) selectedActivities - option else selectedActivities + option },
                            label = { Text(option) },
                            enabled = !busy,
                        )
                    }
                    // Each edit is cut to 100 characters, so pasted text longer than that is
                    // truncated.
                    OutlinedTextField(custom, { custom = it.take(100) }, label = { Text("Başka ekle (isteğe bağlı)") }, enabled = !busy)
                    // The counter measures the joined value that would be saved, not the raw
                    // field, so it matches the Save rule above.
                    val preview = (selectedActivities + custom.trim()).filter(String::isNotBlank).distinct().joinToString(" + ")
                    Text("${preview.length}/100 karakter", color = muted)
                    error?.let { Text(it, color = coral) }
                }
            },
        )
    }
    if (showJournal) {
        Modal("Günlüğüm ve rutinlerim", { showJournal = false }, null) {
            Text("Yanıtlar ve öğrenilen düzenler yalnız bu telefonda saklanır.", color = muted)
            if (ui.value.settings.enabled) {
                Row {
                    TextButton({ run { manager.refresh(); null } }, enabled = !busy) { Text("Şimdi öğren") }
                    TextButton({ setup = true }) { Text("Kurulum") }
                }
                TextButton({ AssistantNotifications.settings(app, false) }) { Text("Bildirim ayarları") }
                TextButton({ AssistantNotifications.settings(app) }) { Text("Ayarları aç") }
                TextButton({ AssistantNotifications.show(app, "Pusula · Günüm", "Gününle ilgili iletişim penceresi.", "journal") }) { Text("Test bildirimi") }
                Text("Baloncuk simgesine dokununca tek soru açılır. Android izin vermezse normal bildirim kullanılır.", color = muted)
            } else Button({ setup = true }) { Text("Kurulum") }
            // This is the same error state as the card, so a failure from a journal action shows
            // in both places.
            error?.let { Text(it, color = coral) }
            Text("Doğruladığın etkinlikler", style = MaterialTheme.typography.titleMedium)
            if (ui.value.entries.isEmpty()) Text("Henüz yanıt kaydı yok.", color = muted)
            // At most the first 100 entries are listed. Tapping one stores only its id, and the
            // editor below looks the entry up in the current list.
            ui.value.entries.take(100).forEach { entry -> TextButton({ editEntry = entry.id }) { Text("${clock(entry.startAt)}–${clock(entry.endAt)} ${entry.activity}") } }
            Text("Sensör gözlemleri · son 12 saat", style = MaterialTheme.typography.titleMedium)
            Text("Gözlemler tek başına yaptığın etkinliği kanıtlamaz.", color = muted)
            ui.value.observations.forEach { Text(it, color = muted) }
            Text("Öğrenilen rutinler · tahmin", style = MaterialTheme.typography.titleMedium)
            if (ui.value.routines.isEmpty()) Text("Bir rutin için farklı tarihlerde en az üç doğrulama gerekir. İlk değerlendirme dört haftalık kullanımın ardından yapılabilir.", color = muted)
            // `RoutineCard` gets an adapter that wraps its Unit action into the panel's `run` and
            // returns null. Routine actions therefore share this panel's busy flag and error line.
            ui.value.routines.forEach { routine ->
                RoutineCard(routine, ui.value, state, busy, { action -> run { action(); null } }, manager, dispatch)
            }
            // Kept with remember inside the modal content, so the confirmation resets whenever the
            // journal closes.
            var confirmClear by remember { mutableStateOf(false) }
            TextButton({ confirmClear = true }, enabled = !busy) { Text("Hepsini temizle") }
            if (confirmClear) {
                // Calls `clear` with `answers = false` and hides the confirmation only after the
                // call returns.
                AlertDialog({ confirmClear = false }, { TextButton({ run { manager.clear(answers = false); confirmClear = false; null } }) { Text("Temizle") } }, dismissButton = { TextButton({ confirmClear = false }) { Text("Vazgeç") } }, title = { Text("Hepsini temizle?") }, text = { Text("Rutinler ve doğrulanmış emin olmayanlar temizlenecek; yanıt kayıtları korunacak.") })
            }
        }
    }
    // The editor stays composed only while `editEntry` matches an entry in the current list. After
    // an entry is deleted and drops out of the list, the editor disappears even though the id is
    // still stored.
    ui.value.entries.firstOrNull { it.id == editEntry }?.let { entry ->
        EditDayEntry(entry, state.profile.timeZone, manager, { editEntry = null })
    }
}

/**
 * Setup dialog that edits sleep and wake as minutes of the day, for example 23:00 as 1380 and
 * 07:00 as 420. Save is disabled while the two are equal, because an empty awake window cannot be
 * configured. `requestUsage` and `save` are supplied by the panel.
 */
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
        // Splits the minute into the picker's initial hour and minute: 1380 gives 23 and 0. The
        // picked time is folded back as hour * 60 + minute, and the final `true` selects the
        // 24-hour clock.
        TimePickerDialog(context, { _, hour, minute -> set(hour * 60 + minute) }, value / 60, value % 60, true).show()
    }

    val context = LocalContext.current
    // The settings values seed the state only once, so later settings updates do not overwrite a
    // choice the user is making.
    val startState = rememberSaveable { mutableIntStateOf(settings.sleepMinute) }
    val endState = rememberSaveable { mutableIntStateOf(settings.wakeMinute) }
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
                ) { Text("Uyku saati ${minuteText(startState.intValue)}") }
                TextButton(
                    onClick = { choose(context, endState.intValue) { endState.intValue = it } },
                    enabled = !busy,
                ) { Text("Uyanma saati ${minuteText(endState.intValue)}") }
                Text(
                    "Kullanım erişimini Ayarlar → Yerel veri toplama bölümünden açabilirsin. Konum ve sağlık kaynakları isteğe bağlıdır.",
                    color = muted,
                )
                // The callback changes the collection switch and leaves the app, so it stays
                // separate from `save`.
                TextButton(onClick = requestUsage, enabled = !busy) {
                    Text("Kullanım erişimini aç")
                }
                error?.let { Text(it, color = coral) }
            }
        },
    )
}

/**
 * Routine editor. It keeps the activity and the time as text and calls `saveRoutine` on Save. Only
 * the failure callback resets `busy`, because on success `close` removes the dialog. Save is
 * disabled while the activity is blank.
 */
@Composable
internal fun EditRoutine(row: DayRoutineRow, manager: AssistantManager, close: () -> Unit) {
    var activity by rememberSaveable { mutableStateOf(row.activity) }
    var rawTime by rememberSaveable { mutableStateOf(minuteText(row.minute)) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(onDismissRequest = { if (!busy) close() }, confirmButton = { TextButton(onClick = { busy = true; scope.launch { saveRoutine(manager, row, close, rawTime, activity, error) { error = it; busy = false } } }, enabled = !busy && activity.isNotBlank()) { Text("Kaydet") } }, dismissButton = { TextButton(onClick = { if (!busy) close() }) { Text("İptal") } }, title = { Text("Düzeni düzenle") }, text = { Column {
        OutlinedTextField(activity, { activity = it.take(100) }, enabled = !busy, label = { Text("Etkinlik") })
        // The time field ignores changes while a save is running, like the other inputs here.
        TimeChoice(rawTime) { if (!busy) rawTime = it }
        Text("Bu tercih geçmiş etkinliklerini değiştirmez.", color = muted)
        error?.let { Text(it, color = coral) }
    } })
}

/**
 * Muted message with an optional retry button, shown only when a retry callback is given.
 */
@Composable
private fun Empty(text: String, onRetry: (() -> Unit)?) { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(text, color = muted); if (onRetry != null) TextButton(onClick = onRetry) { Text("Yeniden dene") } } }


/**
 * Accessor pairs over MutableState holders. Reading `.value` inside composition subscribes the
 * caller to later writes.
 */
private fun routineActivity(activity: MutableState<String>) = activity.value

private fun setRoutineActivity(activity: MutableState<String>, updated: String) {
    activity.value = updated
}

private fun routineTime(time: MutableState<String>) = time.value

private fun setRoutineTime(time: MutableState<String>, updated: String) {
    time.value = updated
}

private fun routineError(error: MutableState<String?>) = error.value

private fun setRoutineError(error: MutableState<String?>, updated: String?) {
    error.value = updated
}

private fun routineBusy(busy: MutableState<Boolean>) = busy.value

private fun setRoutineBusy(busy: MutableState<Boolean>, updated: Boolean) {
    busy.value = updated
}

/** İşlem sürerken pencere kapatılmaz. */
private fun closeRoutineUnlessBusy(close: () -> Unit, busy: MutableState<Boolean>) {
    if (!routineBusy(busy)) close()
    return Unit
}

/** Yapılan bir zaman kaydını düzenleme penceresi: etkinlik + başlangıç ve bitiş, bölünmüş sürede iki etkinlik. */
@Composable
private fun EditDayEntry(e: DayEntryRow, zoneName: String, manager: AssistantManager, close: () -> Unit) {
    // The profile zone turns the entry's epoch bounds into local date and time fields for editing,
    // and the same zone converts them back on save.
    val zone = ZoneId.of(zoneName)
    val start = Instant.ofEpochMilli(e.startAt).atZone(zone)
    val end = Instant.ofEpochMilli(e.endAt).atZone(zone)
    var day by rememberSaveable { mutableStateOf(start.toLocalDate().toString()) }
    // `LocalTime.toString` omits zero seconds, so the field holds "HH:mm", for example "08:30".
    // `LocalTime.parse` in `editDayEntry` accepts that form.
    var time by rememberSaveable { mutableStateOf(start.toLocalTime().withSecond(0).withNano(0).toString()) }
    var endDay by rememberSaveable { mutableStateOf(end.toLocalDate().toString()) }
    var endTime by rememberSaveable { mutableStateOf(end.toLocalTime().withSecond(0).withNano(0).toString()) }
    var activity by rememberSaveable { mutableStateOf(e.activity) }
    var split by rememberSaveable { mutableStateOf(false) }
    // The split defaults to the next local midnight when the entry crosses it; otherwise it
    // defaults to the entry start. For 23:30 to 01:00 the default is 00:00 on the next date. For
    // 10:00 to 11:00 it is 10:00, which fails the strict inside-range check until the user moves
    // it.
    var splitTime by rememberSaveable { mutableStateOf(autoSplitTime(start, e)?.first?.toLocalTime()?.withSecond(0)?.withNano(0)?.toString() ?: start.toLocalTime().withSecond(0).withNano(0).toString()) }
    var splitDay by rememberSaveable { mutableStateOf(autoSplitTime(start, e)?.first?.toLocalDate()?.toString() ?: start.toLocalDate().toString()) }
    var second by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // İşlem sürerken pencere kapatılmaz
    Modal("Günlük kaydını düzenle", onDismiss = { if (!busy) close() }, null) {
        OutlinedTextField(activity, { activity = it.take(100) }, enabled = !busy, label = { Text("Etkinlik") })
        Text("Başlangıç")
        DateTimeChoices(day, time, setDay = { if (!busy) day = it }, setTime = { if (!busy) time = it })
        Text("Bitiş")
        DateTimeChoices(endDay, endTime, setDay = { if (!busy) endDay = it }, setTime = { if (!busy) endTime = it })
        TextButton(onClick = { split = !split }, enabled = !busy) {
            Text(if (split) "Aktivitelere Böl" else "Aktivitelere Böl")
        }
        if (split) {
            // The split point and the second activity are shown and validated only while splitting
            // is switched on.
            DateTimeChoices(splitDay, splitTime, setDay = { if (!busy) splitDay = it }, setTime = { if (!busy) splitTime = it })
            OutlinedTextField(second, { second = it.take(100) }, enabled = !busy, label = { Text("İkinci etkinlik") })
        }
        error?.let { Text(it, color = coral) }
        // `editDayEntry` calls `close` itself on success and returns null, or it returns the error
        // text and leaves the editor open; `busy` is reset in both cases.
        Button(onClick = { busy = true; scope.launch { error = editDayEntry(manager, e.id, activity, day, time, zone, endDay, endTime, split, splitDay, splitTime, second) { close() }; busy = false } }, enabled = !busy) {
            if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Kaydet")
        }
        // `deleteDayEntry` reports failure as returned text. The editor closes only when that text
        // is null.
        TextButton(onClick = { busy = true; scope.launch { error = manager.deleteDayEntry(e.id); busy = false; if (error == null) close() } }, enabled = !busy) { Text("Sil") }
    }
}

/**
 * Readers are public while writers stay private to this file, so only code here can change the
 * editor's state holders.
 */
fun readDayText(day: MutableState<String>) = day.value

private fun writeDayText(day: MutableState<String>, s: String) { day.value = s }

fun readTimeText(time: MutableState<String>) = time.value

private fun writeTimeText(time: MutableState<String>, s: String) { time.value = s }

fun readEndDayText(endDay: MutableState<String>) = endDay.value

private fun writeEndDayText(endDay: MutableState<String>, s: String) { endDay.value = s }

fun readEndTimeText(endTime: MutableState<String>) = endTime.value

private fun writeEndTimeText(endTime: MutableState<String>, s: String) { endTime.value = s }

fun readActivityText(activity: MutableState<String>) = activity.value

private fun writeActivityText(activity: MutableState<String>, s: String) { activity.value = s }

fun readSplit(split: MutableState<Boolean>) = split.value

private fun writeSplit(split: MutableState<Boolean>, value: Boolean) { split.value = value }

// Default split point: the midpoint of the entry (half its length in minutes).
private fun newSplitTimeState(start: ZonedDateTime, e: DayEntryRow): MutableState<String> = mutableStateOf(
    start
        .plusMinutes((e.endAt - e.startAt) / 120_000L)
        .toLocalTime()
        .withSecond(0)
        .withNano(0)
        .toString(),
)

fun readSplitTimeText(splitTime: MutableState<String>) = splitTime.value

private fun writeSplitTimeText(splitTime: MutableState<String>, s: String) { splitTime.value = s }

// Date of the entry's midpoint, used as the default split day.
private fun newSplitDayState(start: ZonedDateTime, e: DayEntryRow): MutableState<String> = mutableStateOf(
    start
        .plusMinutes((e.endAt - e.startAt) / 120_000L)
        .toLocalDate()
        .toString(),
)

fun readSplitDayText(splitDay: MutableState<String>) = splitDay.value

private fun writeSplitDayText(splitDay: MutableState<String>, s: String) { splitDay.value = s }

fun readSecondText(second: MutableState<String>) = second.value

private fun writeSecondText(second: MutableState<String>, s: String) { second.value = s }

/**
 * Same rule as the entry editor's dismiss: the dialog stays open while an action runs.
 */
private fun closeUnlessBusy(close: () -> Unit, busy: MutableState<Boolean>) {
    if (!readBusy(busy)) close()
}

/** Where an entry crossing local midnight splits: the midnight and the entry's end. */
private fun autoSplitTime(start: ZonedDateTime, e: DayEntryRow): Pair<ZonedDateTime, ZonedDateTime>? {
    // `atStartOfDay` with the zone gives the first valid instant of the next day, even on a
    // daylight-saving change. The comparison is strict, so an entry ending exactly at that
    // midnight gets no automatic split.
    val midnight = start.toLocalDate().plusDays(1).atStartOfDay(start.zone)
    return if (midnight.toInstant().toEpochMilli() < e.endAt) midnight to Instant.ofEpochMilli(e.endAt).atZone(start.zone) else null
}

/** Saves an edited entry through the manager; returns the error text, or null after closing. */
private suspend fun editDayEntry(
    manager: AssistantManager, id: String, activity: String, day: String, time: String, zone: ZoneId,
    endDay: String, endTime: String, split: Boolean, splitDay: String, splitTime: String, second: String, close: () -> Unit,
): String? {
    // Parse failures (`DateTimeParseException`) are caught below and their message becomes the
    // error text. A local time inside a daylight-saving gap is moved forward by `atZone`.
    fun at(d: String, t: String) = LocalDate.parse(d).atTime(LocalTime.parse(t)).atZone(zone).toInstant().toEpochMilli()
    return try {
        val start = at(day, time)
        val end = at(endDay, endTime)
        // `require` throws IllegalArgumentException with the given message, which the catch
        // returns as the error text. The check needs both end after start and a non-blank
        // activity.
        require(end > start && activity.isNotBlank()) { "Bitiş başlangıçtan sonra olmalı." }
        // The split must lie strictly inside the range in milliseconds. For 10:00 to 11:00, 10:00
        // and 11:00 are rejected and 10:30 is accepted; a blank second activity is also rejected.
        val splitAt = if (split) at(splitDay, splitTime).also { require(it in (start + 1) until end && second.isNotBlank()) { "Bölme zamanı aralığın içinde olmalı." } } else null
        // Without a split, null is passed as the split point together with the trimmed second
        // text.
        manager.edit(id, activity.trim(), start, end, splitAt, second.trim())
        close()
        null
    } catch (failure: Exception) {
        // Kotlin's CancellationException is this JVM class, so coroutine cancellation passes
        // through instead of becoming an error message.
        if (failure is java.util.concurrent.CancellationException) throw failure
        failure.message ?: "Kayıt güncellenemedi."
    }
}

/** Saves a routine's activity and time ("HH:mm"); the error goes to [fail]. */
private suspend fun saveRoutine(manager: AssistantManager, row: DayRoutineRow, close: () -> Unit, rawTime: String, activity: String, error: String?, fail: (String?) -> Unit) {
    try {
        // Accepts "HH:mm" and also forms with seconds. The stored value is the minute of the day:
        // 07:45 gives 7 * 60 + 45 = 465.
        val time = LocalTime.parse(rawTime)
        manager.editRoutine(row.id, activity.trim(), time.hour * 60 + time.minute)
        close()
    } catch (failure: Exception) {
        if (failure is java.util.concurrent.CancellationException) throw failure
        // The shown text is the failure's own message; if it has none, the passed-in error, then
        // the format hint.
        fail(failure.message ?: error ?: "Saat SS:DD biçiminde olmalı.")
    }
}

/**
 * State-holder versions of the panel's flags, used by `runAction` and the state-based `answer`
 * below.
 */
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
    // Same one-at-a-time guard as the panel's `run`. Here exceptions are caught and turned into
    // error text, and `busy` is cleared in `finally`, so a failed block never leaves the UI
    // locked.
    if (readBusy(busy)) return
    writeBusy(busy, true)
    writeError(error, null)
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine; `finally` still
            // clears `busy`.
            if (e is CancellationException) throw e
            writeError(error, e.message ?: "İşlem tamamlanamadı; tekrar deneyebilirsin.")
        } finally {
            writeBusy(busy, false)
        }
    }
}

/**
 * Formats the zoned instant directly; seconds and the date are left out by the pattern.
 */
internal fun clock(zone: ZoneId, at: Long): String =
    Instant.ofEpochMilli(at).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * State-holder variant of answering. The dialog reset happens inside the action after
 * `manager.answer` returns. If the save fails, the dialog stays open with its selection and typed
 * text, and `undoId` keeps its old value.
 */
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
    val question: DayQuestionRow = readUi(ui).question ?: return
    runAction(scope, busy, error) {
        manager.answer(question.id, activity)
        writeUndoId(undoId, question.id)
        writeOther(other, false)
        writeCustom(custom, "")
        writeSelectedActivities(selectedActivities, emptyList())
    }
}

/**
 * Splits a minute of the day into two-digit hour and minute: 465 gives "07:45" and 1380 gives
 * "23:00".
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
    // Plain remember, so the habit-link and edit dialogs close if the card leaves composition.
    var link by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf(false) }
    PCard {
        // Weekday 0 marks the general pattern. Values 1 to 7 go to `DayOfWeek.of`, where 1 is
        // Monday, and are named in Turkish; any other value makes `DayOfWeek.of` throw.
        Text("${r.activity} · ${if (r.weekday == 0) "Genel örüntü · güne özel yeterli örnek yok" else DayOfWeek.of(r.weekday).getDisplayName(TextStyle.FULL, Locale("tr"))} · ${minuteText(r.minute)}")
        Text("${r.dates} farklı tarihte doğruladın; aynı saat çevresinde ${r.totalDates} gün yanıt var. Yaklaşık ${r.duration} dakika.", color = muted)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Confirming keeps the current reminder choice and linked habit. Rejecting turns the
            // reminder off but keeps the habit link.
            TextButton(onClick = { run { manager.routine(r.id, "confirmed", r.remind, r.habitId) } }, enabled = !busy) { Text(if (r.decision == "confirmed") "Onaylandı" else "Onayla") }
            TextButton(onClick = { edit = true }, enabled = !busy) { Text("Düzenle") }
            TextButton(onClick = { run { manager.routine(r.id, "rejected", false, r.habitId) } }, enabled = !busy) { Text("Şimdilik hayır") }
        }
        if (r.decision == "confirmed") {
            // Reminders open only after four weeks (28 days) of learning.
            val reminderOpen = System.currentTimeMillis() - ui.settings.startedAt >= 2_419_200_000L
            // The reminder button compares the wall clock with `settings.startedAt`. The threshold
            // is 28 × 24 × 60 × 60 × 1000 = 2,419,200,000 ms. The value is computed during
            // composition, so the button only becomes enabled on a later recomposition.
            TextButton(onClick = { run { manager.routine(r.id, "confirmed", true, r.habitId) } }, enabled = !busy && reminderOpen) { Text("Bildirim de istiyorum") }
            if (!reminderOpen) Text("Rutin hatırlatmaları dört haftalık öğrenmeden sonra açılır.", color = muted)
            TextButton(onClick = { link = true }, enabled = !busy) { Text("Pusulada alışkanlığı göster") }
            // The linked-habit block appears only when a habit with the routine's `habitId` exists
            // in the current state.
            val h = state.habits.find { it.id == r.habitId }
            if (h != null) {
                Text("Bağlı alışkanlık: ${h.name}")
                // A good linked habit whose activity ended within the last two hours
                // may settle an open opportunity of today.
                val session = ui.entries.find {
                    // Matches on identical activity text. The entry must have ended 0 to 7,200,000
                    // ms (two hours) ago, so an entry ending 90 minutes ago (5,400,000 ms)
                    // matches, while one with a future end does not.
                    it.activity == r.activity && System.currentTimeMillis() - it.endAt in 0..7_200_000L
                }
                // Opportunities are computed only for a good habit with a recent matching session.
                // The first open opportunity of today for that habit is used.
                val opportunity = if (h.kind == HabitKind.GOOD && session != null) {
                    PusulaEngine
                        .opportunities(state, PusulaEngine.today(state, System.currentTimeMillis()), System.currentTimeMillis())
                        .find { it.habitId == h.id && it.status == OpportunityStatus.OPEN }
                } else {
                    null
                }
                if (opportunity != null) {
                    // Keyed to this branch, so the confirmation resets when the opportunity is no
                    // longer open.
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
    // Lists only non-archived habits. Picking one keeps the routine's decision and reminder and
    // sets the link, and the unlink button passes an empty habit id. The dialog closes only after
    // the manager call returns.
    if (link) AlertDialog(
        onDismissRequest = { link = false },
        title = { Text("Alışkanlıklar") },
        confirmButton = { TextButton(onClick = { link = false }) { Text("Kapat") } },
        text = { Column { state.habits.filter { it.archivedAt == null }.forEach { h ->
            TextButton(onClick = { run { manager.routine(r.id, r.decision, r.remind, h.id); link = false } }, enabled = !busy) { Text(h.name) }
        }; TextButton(onClick = { run { manager.routine(r.id, r.decision, r.remind, ""); link = false } }, enabled = !busy) { Text("Bağlantıyı kaldır") } } },
    )
    // The routine editor closes by clearing this card's `edit` flag.
    if (edit) EditRoutine(r, manager) { edit = false }
}
