package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.assistant.DayRoutineRow
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
private fun EditRoutine(row: DayRoutineRow, manager: AssistantManager, close: () -> Unit) {
    // Edits survive configuration changes. Error and busy use plain remember, so they start over
    // as null and false when the dialog is recreated.
    var activity by rememberSaveable { mutableStateOf(row.activity) }
    var rawTime by rememberSaveable { mutableStateOf(minuteText(row.minute)) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Save sets busy before launching, so dismissal, edits and a second save are blocked until the
    // callback stores the error and clears busy.
    AlertDialog(onDismissRequest = { if (!busy) close() }, confirmButton = { TextButton(onClick = { busy = true; scope.launch { saveRoutine(manager, row, close, rawTime, activity, error) { error = it; busy = false } } }, enabled = !busy && activity.isNotBlank()) { Text("Kaydet") } }, dismissButton = { TextButton(onClick = { if (!busy) close() }) { Text("İptal") } }, title = { Text("Düzeni düzenle") }, text = { Column {
        // Input is capped at 100 characters.
        OutlinedTextField(activity, { activity = it.take(100) }, enabled = !busy, label = { Text("Etkinlik") })
        TimeChoice(rawTime) { if (!busy) rawTime = it }
        Text("Bu tercih geçmiş etkinliklerini değiştirmez.", color = muted)
        error?.let { Text(it, color = coral) }
    } })
}

/**
 * The retry button appears only when onRetry is given.
 */
@Composable
private fun Empty(text: String, onRetry: (() -> Unit)?) { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(text, color = muted); if (onRetry != null) TextButton(onClick = onRetry) { Text("Yeniden dene") } } }

/**
 * The hours and minutes come from a minute count, e.g. 545 gives "09:05".
 */
private fun minuteText(minute: Int) = "%02d:%02d".format(Locale("tr", "TR"), minute / 60, minute % 60)
