package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.assistant.DayEntryRow
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

private fun routineActivity(activity: MutableState<String>) = activity.value

private fun setRoutineActivity(activity: MutableState<String>, updated: String): Unit {
    activity.value = updated
}

private fun routineTime(time: MutableState<String>) = time.value

private fun setRoutineTime(time: MutableState<String>, updated: String): Unit {
    time.value = updated
}

private fun routineError(error: MutableState<String?>) = error.value

private fun setRoutineError(error: MutableState<String?>, updated: String?): Unit {
    error.value = updated
}

private fun routineBusy(busy: MutableState<Boolean>) = busy.value

private fun setRoutineBusy(busy: MutableState<Boolean>, updated: Boolean): Unit {
    busy.value = updated
}

/** İşlem sürerken pencere kapatılmaz. */
private fun closeRoutineUnlessBusy(close: () -> Unit, busy: MutableState<Boolean>): Unit {
    if (!routineBusy(busy)) close()
    return Unit
}

/** Yapılan bir zaman kaydını düzenleme penceresi: etkinlik + başlangıç ve bitiş, bölünmüş sürede iki etkinlik. */
@Composable
private fun EditDayEntry(e: DayEntryRow, zoneName: String, manager: AssistantManager, close: () -> Unit) {
    // ZoneId.of throws on an unknown zone name. Both stored instants are shown as local date and
    // time in this zone.
    val zone = ZoneId.of(zoneName)
    val start = Instant.ofEpochMilli(e.startAt).atZone(zone)
    val end = Instant.ofEpochMilli(e.endAt).atZone(zone)
    var day by rememberSaveable { mutableStateOf(start.toLocalDate().toString()) }
    // Seconds and nanos are dropped so the field holds hours and minutes only: 09:30:45 becomes
    // "09:30".
    var time by rememberSaveable { mutableStateOf(start.toLocalTime().withSecond(0).withNano(0).toString()) }
    var endDay by rememberSaveable { mutableStateOf(end.toLocalDate().toString()) }
    var endTime by rememberSaveable { mutableStateOf(end.toLocalTime().withSecond(0).withNano(0).toString()) }
    var activity by rememberSaveable { mutableStateOf(e.activity) }
    var split by rememberSaveable { mutableStateOf(false) }
    // The split point comes from autoSplitTime; when that gives null, it falls back to the entry's
    // start.
    var splitTime by rememberSaveable { mutableStateOf(autoSplitTime(start, e)?.first?.toLocalTime()?.withSecond(0)?.withNano(0)?.toString() ?: start.toLocalTime().withSecond(0).withNano(0).toString()) }
    var splitDay by rememberSaveable { mutableStateOf(autoSplitTime(start, e)?.first?.toLocalDate()?.toString() ?: start.toLocalDate().toString()) }
    var second by rememberSaveable { mutableStateOf("") }
    // Busy and error use remember, not rememberSaveable, so they start over as false and null when
    // the dialog is recreated.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // İşlem sürerken pencere kapatılmaz
    Modal("Günlük kaydını düzenle", onDismiss = { if (!busy) close() }, null) {
        // The activity text is cut to 100 characters.
        OutlinedTextField(activity, { activity = it.take(100) }, enabled = !busy, label = { Text("Etkinlik") })
        Text("Başlangıç")
        // Date and time picks are ignored while a save or delete is running.
        DateTimeChoices(day, time, onDay = { if (!busy) day = it }, onTime = { if (!busy) time = it })
        Text("Bitiş")
        DateTimeChoices(endDay, endTime, onDay = { if (!busy) endDay = it }, onTime = { if (!busy) endTime = it })
        TextButton(onClick = { split = !split }, enabled = !busy) {
            Text(if (split) "Aktivitelere Böl" else "Aktivitelere Böl")
        }
        if (split) {
            DateTimeChoices(splitDay, splitTime, onDay = { if (!busy) splitDay = it }, onTime = { if (!busy) splitTime = it })
            OutlinedTextField(second, { second = it.take(100) }, enabled = !busy, label = { Text("İkinci etkinlik") })
        }
        error?.let { Text(it, color = coral) }
        // Busy is set before launching so the buttons are disabled against a second tap. The
        // returned error text is shown, and close is handed to editDayEntry as its callback.
        Button(onClick = { busy = true; scope.launch { error = manager.editDayEntry(e.id, activity, day, time, zone, endDay, endTime, split, splitDay, splitTime, second) { close() }; busy = false } }, enabled = !busy) {
            if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Kaydet")
        }
        // The dialog closes only when deleteDayEntry returns no error.
        TextButton(onClick = { busy = true; scope.launch { error = manager.deleteDayEntry(e.id); busy = false; if (error == null) close() } }, enabled = !busy) { Text("Sil") }
    }
}
