package com.syvarix.pusula.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.assistant.AssistantUi
import com.syvarix.pusula.assistant.DayQuestionRow
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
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

private fun readError(error: MutableState<String?>) = error.value

private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun readBusy(busy: MutableState<Boolean>) = busy.value

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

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
