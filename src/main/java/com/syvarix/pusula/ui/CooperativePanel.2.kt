package com.syvarix.pusula.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syvarix.pusula.cooperative.CooperativeReminders
import com.syvarix.pusula.cooperative.CooperativeStore
import com.syvarix.pusula.domain.ActionStatus
import com.syvarix.pusula.domain.CooperativeFlow
import com.syvarix.pusula.domain.CooperativeProcess
import java.time.Instant
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs one action at a time: ignored while busy, closes the dialog on success
// and shows the failure message otherwise.
private fun CoroutineScope.runGuarded(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    dialog: MutableState<String>,
    block: suspend () -> Unit
) {
    // The check runs before launch, so a second tap while a save is running is dropped rather than
    // queued.
    if (busy.value) {
        return
    }
    busy.value = true
    error.value = ""
    launch {
        try {
            block()
            // Reached only when block returns normally; on failure the dialog stays open with the
            // message.
            dialog.value = ""
        } catch (exception: Exception) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine instead of showing
            // a failure message; finally still clears busy.
            if (exception is CancellationException) throw exception
            error.value = exception.message
                ?: "İşlem kaydedilemedi; tekrar dene."
        } finally {
            busy.value = false
        }
    }
}

private fun CoroutineScope.updateProcess(
    processData: CooperativeProcess?,
    dialog: MutableState<String>,
    dialogRevision: MutableState<Long>,
    store: CooperativeStore,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    change: (CooperativeProcess) -> CooperativeProcess
) {
    val current = processData ?: return
    // Without an open dialog the current revision is expected; with one, the
    // revision seen when the dialog was opened.
    val revision = if (dialog.value.isEmpty()) {
        current.revision
    } else {
        dialogRevision.value
    }
    runGuarded(busy, error, dialog) {
        store.update(revision, change)
        CooperativeReminders.clear(context)
    }
}

private fun openDialog(
    processData: CooperativeProcess?,
    dialogRevision: MutableState<Long>,
    dialog: MutableState<String>,
    error: MutableState<String>,
    text: MutableState<String>,
    condition: MutableState<String>,
    corrects: MutableState<String?>,
    completionChecked: MutableState<Boolean>,
    name: String
) {
    // With no process loaded the dialog records revision 0.
    dialogRevision.value = processData?.revision ?: 0L
    dialog.value = name
    error.value = ""
    text.value = ""
    condition.value = ""
    corrects.value = null
    completionChecked.value = false
}

private fun parsePusulaDate(value: String): Long {
    // The text carries no offset, so it is read as wall time in CooperativeFlow.zone; malformed
    // input throws DateTimeParseException.
    val local = LocalDateTime.parse(value)
    return local.atZone(CooperativeFlow.zone)
        .toInstant()
        .toEpochMilli()
}

private fun pusulaDate(value: Long): String {
    // Seconds and nanos are cut so toString gives minute form, e.g. 10:05:42.7 becomes "…T10:05",
    // which parsePusulaDate reads back.
    val local = Instant.ofEpochMilli(value)
        .atZone(CooperativeFlow.zone)
        .toLocalDateTime()
        .withSecond(0)
        .withNano(0)
    return local.toString()
}

private fun statusLabel(value: ActionStatus): String {
    return when (value) {
        ActionStatus.READY -> "Hazır"
        ActionStatus.IN_PROGRESS -> "Başlandı"
        ActionStatus.WAITING_EXTERNAL -> "Dış yanıt bekleniyor"
        ActionStatus.BLOCKED -> "Engel var"
        ActionStatus.DONE -> "Tamamlandı"
        ActionStatus.SKIPPED -> "Yapmamayı seçtin"
        ActionStatus.CANCELLED -> "İptal edildi"
    }
}
