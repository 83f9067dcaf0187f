/*
 * Logs past behavior events and lets the user cancel or correct existing ones, sending each change
 * as a UiCommand through a suspend save callback. HistoryForm keeps the draft fields in saveable
 * state and turns the chosen day, time and profile time zone into epoch milliseconds. Its writes
 * go through submit, which blocks further edits while a save runs. The event list opens either a
 * cancel confirmation or CorrectEventForm, which keeps its own saving flag and request key.
 * DateTimeChoices and TimeChoice keep no state: they open platform pickers seeded from ISO strings
 * and hand ISO strings back.
 */
package com.syvarix.pusula.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.domain.BehaviorEvent
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Gives each event kind its label in the history list; any kind not named above falls through to
 * the last label.
 */
internal fun historyKind(kind: EventKind): String = when (kind) {
    EventKind.GOOD_COMPLETION -> "Yaptım"
    EventKind.BAD_OCCURRENCE -> "Oldu"
    EventKind.BAD_AVOIDANCE -> "Yapmadım"
    EventKind.LIFE_CONTACT -> "Hayat alanıyla temas"
    EventKind.SINGLE_BEHAVIOR -> "Tek seferlik davranış"
    EventKind.RECOVERY -> "Dönüş adımı"
    else -> "İptal"
}

/**
 * now is used only to seed the default day, and initialHabitId only to preselect the target, so
 * later changes to either do not reset the fields.
 */
@Composable
fun HistoryForm(
    state: PusulaState,
    now: Long,
    save: suspend (UiCommand) -> Unit,
    close: () -> Unit,
    initialHabitId: String = ""
) {
    // The day is held as an ISO string so it can be saved across recreation, and it is parsed
    // again on submit and in the date picker.
    var day by rememberSaveable { mutableStateOf(PusulaEngine.today(state, now)) }
    var time by rememberSaveable { mutableStateOf("12:00") }
    // The kind is stored by its enum name because a String is saveable. Only EventKind names are
    // ever written here, so valueOf on each recomposition finds a match.
    var kindName by rememberSaveable { mutableStateOf(EventKind.GOOD_COMPLETION.name) }
    val kind = EventKind.valueOf(kindName)
    var target by rememberSaveable { mutableStateOf(initialHabitId) }
    var reason by rememberSaveable { mutableStateOf("Kaydetmeyi unuttum") }
    var note by rememberSaveable { mutableStateOf("") }
    // The key is renewed only after a successful save, so a retry after a failure sends the same
    // key, while the next entry after a success gets a fresh one.
    var requestKey by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // saving, error and saved use remember, not rememberSaveable, so they are not restored when
    // the activity is recreated.
    var saving by remember { mutableStateOf(false) }
    // A non-null correctId or cancelId opens the matching dialog drawn after the modal.
    var correctId by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var title by rememberSaveable { mutableStateOf("") }
    var score by rememberSaveable { mutableStateOf("0") }
    var dimension by rememberSaveable { mutableStateOf("") }
    var cancelId by rememberSaveable { mutableStateOf<String?>(null) }
    var cancelReason by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    // Ids of events that still count; cancelled ones are left out
    val active = remember(state) { PusulaEngine.activeEvents(state).map { it.id }.toSet() }
    // LocalDate.parse and LocalTime.parse throw on malformed text, require throws for years
    // outside 1900..9999, and ZoneId.of throws for an invalid zone id. The button's runCatching
    // turns each of these into the error text.
    fun parseHistoryInstant(): Long = LocalDate.parse(day).also {
        require(it.year in 1900..9999) { "Geçerli bir tarih gir." }
    }.atTime(LocalTime.parse(time)).atZone(
        ZoneId.of(state.profile.timeZone)
    ).toInstant().toEpochMilli()

    // The early return stops double taps from starting a second save. complete runs only after
    // save returns normally and before the key is renewed. A CancellationException, raised when
    // the composition scope goes away, is rethrown instead of being shown as an error. finally
    // clears saving in every outcome.
    fun submit(command: UiCommand, complete: () -> Unit) {
        if (saving) return
        saving = true
        error = null
        saved = false
        scope.launch {
            try {
                save(command)
                complete()
                requestKey = UUID.randomUUID().toString()
                saved = true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = e.message ?: "Kaydedilemedi; bilgilerin korundu."
            } finally {
                saving = false
            }
        }
    }
    // Dismissing is ignored while a save is running, so the form cannot close while a save is
    // still in flight.
    Modal("Günlük ve düzeltmeler", { if (!saving) close() }, null) {
        Text("Geçmiş kaydı ve düzeltme")
        // Every input here ignores changes during a save, so the values being sent stay the values
        // on screen.
        DateTimeChoices(day, time, { if (!saving) day = it }, { if (!saving) time = it })
        ChoiceList(listOf(
            EventKind.GOOD_COMPLETION.name to "Yaptım", EventKind.BAD_OCCURRENCE.name to "Oldu",
            EventKind.BAD_AVOIDANCE.name to "Yapmadım", EventKind.SINGLE_BEHAVIOR.name to "Tek seferlik davranış",
            EventKind.LIFE_CONTACT.name to "Hayat alanıyla temas", EventKind.RECOVERY.name to "Dönüş adımı"
        ), kindName) { if (!saving) kindName = it }
        // The target list depends on the kind: a life contact picks a life area id, a single
        // behavior has no target, and every other kind picks one of the active habits.
        if (kind == EventKind.LIFE_CONTACT)
            ChoiceList(state.lifeAreas.map { it.id to it.name }, target) { if (!saving) target = it }
        else if (kind != EventKind.SINGLE_BEHAVIOR)
            ChoiceList(PusulaEngine.activeHabits(state).map { it.id to it.name },
                target) { if (!saving) target = it }
        OutlinedTextField(title, { if (!saving) title = it.take(160) },
            enabled = !saving, label = { Text("Kısa ad") })
        if (kind == EventKind.SINGLE_BEHAVIOR || kind == EventKind.LIFE_CONTACT) {
            // The saved life dimensions are offered; the engine accepts only their ids.
            ChoiceList(state.dimensions.map { it.id to it.name }, dimension) {
                if (!saving) dimension = it
            }
            // The field shows a dimension's name when the stored value matches a saved id. Typing
            // a saved dimension's exact name stores that dimension's id, and any other text is
            // stored raw, cut to 80 characters.
            OutlinedTextField(state.dimensions.firstOrNull { it.id == dimension }?.name ?: dimension,
                { if (!saving) dimension = state.dimensions.firstOrNull { d -> d.name == it }?.id ?: it.take(80) },
                enabled = !saving, label = { Text("Alan") })
            // The input is cut to 4 characters, then only digits and '-' are kept, so "-12a"
            // becomes "-12". A value like "1-2" passes this filter, but toInt rejects it on
            // submit, and the button reports that as an error.
            OutlinedTextField(score, {
                if (!saving) score = it.take(4).filter { c -> c.isDigit() || c == '-' }
            }, enabled = !saving, singleLine = true, label = { Text("Puan") })
        }
        // The chosen reason is joined with a non-blank note on submit as "reason: note".
        ChoiceList(listOf("Kaydetmeyi unuttum" to "Kaydetmeyi unuttum",
            "Birden fazla yapıldı" to "Birden fazla yapıldı", "İşaretlenemiyor" to "İşaretlenemiyor",
            "Başka nedeni var" to "Başka nedeni var"), reason) { if (!saving) reason = it }
        OutlinedTextField(note, { if (!saving) note = it.take(1000) },
            enabled = !saving, label = { Text("İsteğe bağlı not") })
        error?.let { Text(it, color = coral) }
        if (saved) Text("Kaydedildi.")
        // The command is built inside runCatching, so parse or toInt failures become error text
        // and submit is never called. The score and dimension list are sent only for
        // SINGLE_BEHAVIOR, which also sends a blank target.
        Button(onClick = {
            runCatching {
                val occurredAt = parseHistoryInstant()
                val selectedTitle = title.trim()
                UiCommand.AddHistorical(
                    kind, if (kind == EventKind.SINGLE_BEHAVIOR) "" else target, occurredAt,
                    reason + if (note.isBlank()) "" else ": ${note.trim()}", selectedTitle,
                    if (kind == EventKind.SINGLE_BEHAVIOR) score.toInt() else 0,
                    if (kind == EventKind.SINGLE_BEHAVIOR) listOf(dimension.trim()) else emptyList(), requestKey,
                )
            }.fold({
                // The empty completion keeps the form open with its fields intact for the next
                // entry.
                submit(it) {}
            }, { error = it.message ?: "Kayıt tamamlanamadı" })
        }, enabled = !saving) { Text("Geçmişe işle") }
        // Only active events are listed, newest first. Each row can open a correction or a
        // cancellation for its event.
        state.events.filter { it.id in active }.sortedByDescending { it.occurredAt }.forEach { event ->
            Text(historyKind(event.kind))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { if (!saving) correctId = event.id }, enabled = !saving) { Text("Düzelt") }
                TextButton(onClick = {
                    if (!saving) {
                        // The reason is cleared before the dialog opens, so a reason chosen for an
                        // earlier event is not reused, and confirming stays disabled until a new
                        // one is picked.
                        cancelReason = ""
                        cancelId = event.id
                    }
                }, enabled = !saving) { Text("İptal et") }
            }
        }
    }
    // Confirming goes through submit, which clears cancelId only after the save succeeds. On
    // failure the dialog stays open and shows the shared error.
    cancelId?.let { id ->
        AlertDialog(onDismissRequest = { cancelId = null }, confirmButton = {
            TextButton(onClick = {
                submit(UiCommand.CancelHistorical(id, cancelReason)) { cancelId = null }
            }, enabled = !saving && cancelReason.isNotBlank()) { Text("Kaydı iptal et") }
        }, dismissButton = { TextButton(onClick = { cancelId = null }) { Text("Vazgeç") } },
            title = { Text("Kayıt iptali") }, text = { Column {
                Text("Kayıt silinmez; hesaplardan çıkarılır ve iptal nedeni saklanır.")
                ChoiceList(listOf("Yanlış kaydettim", "Bu davranışı yapmadım", "İki kez kaydettim").map { it to it },
                    cancelReason) { if (!saving) cancelReason = it }
                error?.let { Text(it, color = coral) }
            } })
    }
    // If the event is no longer in state, nothing is drawn while correctId stays set.
    correctId?.let { id ->
        state.events.firstOrNull { it.id == id }?.let { event ->
            CorrectEventForm(state, event, save) { correctId = null }
        }
    }
}

/**
 * DatePickerDialog counts months from 0, hence the -1 and +1. For example, March has monthValue 3,
 * is passed as 2, and comes back as m = 2, which gives 3 again.
 */
@Composable
fun DateTimeChoices(day: String, time: String, setDay: (String) -> Unit, setTime: (String) -> Unit) {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            val d = LocalDate.parse(day)
            DatePickerDialog(context, { _, y, m, n ->
                setDay(LocalDate.of(y, m + 1, n).toString())
            }, d.year, d.monthValue - 1, d.dayOfMonth).show()
        }) { Text(day) }
        TimeChoice(time, setTime)
    }
}

/**
 * The picker uses the 24-hour clock. LocalTime.toString prints "HH:mm" when seconds are zero, so
 * 9:05 becomes "09:05", which LocalTime.parse reads back.
 */
@Composable
fun TimeChoice(time: String, setTime: (String) -> Unit) {
    val context = LocalContext.current
    OutlinedButton(onClick = {
        val t = LocalTime.parse(time)
        TimePickerDialog(context, { _, h, m ->
            setTime(LocalTime.of(h, m).toString())
        }, t.hour, t.minute, true).show()
    }) { Text(time) }
}

@Composable
private fun CorrectEventForm(
    state: PusulaState,
    event: BehaviorEvent,
    save: suspend (UiCommand) -> Unit,
    close: () -> Unit
) {
    // The stored instant is shown as wall time in the profile's time zone, the same zone used to
    // convert the edited fields back.
    val existing = Instant.ofEpochMilli(event.occurredAt).atZone(ZoneId.of(state.profile.timeZone))
    // Keying on event.id resets day and time when another event is opened. reason and note are not
    // keyed, so they carry over.
    var day by rememberSaveable(event.id) { mutableStateOf(existing.toLocalDate().toString()) }
    var time by rememberSaveable(event.id) {
        // Seconds and nanos are dropped so the field reads "HH:mm". A saved correction therefore
        // loses any seconds the original time had.
        mutableStateOf(existing.toLocalTime().withSecond(0).withNano(0).toString())
    }
    var reason by rememberSaveable { mutableStateOf("Saati yanlış seçtim") }
    var note by rememberSaveable { mutableStateOf("") }
    // The key stays the same for one event, so repeated attempts at the same correction share it.
    val requestKey = rememberSaveable(event.id) { UUID.randomUUID().toString() }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Parsing and saving run in one runCatching, and close runs only when both succeed.
    AlertDialog(onDismissRequest = { if (!saving) close() }, confirmButton = {
        Button(onClick = {
            saving = true; error = null
            scope.launch {
                runCatching {
                    val correctedAt = LocalDate.parse(day).also {
                        require(it.year in 1900..9999) { "Geçerli bir tarih gir." }
                    }.atTime(LocalTime.parse(time)).atZone(ZoneId.of(state.profile.timeZone))
                        .toInstant().toEpochMilli()
                    save(UiCommand.CorrectHistorical(
                        event.id, correctedAt, reason + if (note.isBlank()) "" else ": ${note.trim()}", requestKey
                    ))
                }.onSuccess { close() }
                    .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Düzeltme kaydedilemedi" }
                // The flag is cleared after both success and failure so the dialog becomes usable
                // again.
                saving = false
            }
        }, enabled = !saving) { Text("Düzeltmeyi kaydet") }
    }, dismissButton = { TextButton(onClick = { if (!saving) close() }) { Text("Vazgeç") } },
        title = { Text("Tarihli kaydı düzelt") }, text = { Column {
            ChoiceList(listOf("Saati yanlış seçtim" to "Saati değiştir", "Günü yanlış seçtim" to "Başka güne taşı"),
                reason) { if (!saving) reason = it }
            // This shifts the stored occurredAt by 60,000 ms, ignoring the day, time and reason
            // fields, and it uses a fixed reason and a fresh key on each tap. For example,
            // 1,000,000 becomes 1,060,000.
            TextButton(onClick = {
                saving = true
                scope.launch {
                    runCatching {
                        save(UiCommand.CorrectHistorical(
                            event.id, event.occurredAt + 60_000, "Saati yanlış seçtim",
                            UUID.randomUUID().toString()
                        ))
                    }.onSuccess { close() }
                        .onFailure { if (it is CancellationException) throw it
                            error = it.message ?: "Düzeltme kaydedilemedi" }
                    saving = false
                }
            }, enabled = !saving) { Text("Bir dakika ekle") }
            DateTimeChoices(day, time, { if (!saving) day = it }, { if (!saving) time = it })
            OutlinedTextField(note, { note = it.take(1000) },
                enabled = !saving, label = { Text("İsteğe bağlı not") })
            // Parse and save failures from both buttons are shown here.
            error?.let { Text(it, color = coral) }
        } })
}
