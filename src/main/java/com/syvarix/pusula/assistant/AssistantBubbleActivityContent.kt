/*
 * Draws the assistant bubble's question screen in Compose from state the caller holds: the current
 * question row, the busy, error and undo flags, the "other" toggle with its free text, and the
 * assistant's UI snapshot. Answers, skips, deferrals, undo and muting all run through runAction
 * with the same scope, busy and error. These buttons are disabled while busy is true. answer()
 * stores the question id in undo so the Undo button appears. With no row, the screen shows a
 * status line and up to two confirmed routines that have reminders on.
 */
package com.syvarix.pusula.assistant

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.ui.clock
import com.syvarix.pusula.ui.runAction
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import java.time.ZoneId

/**
 * Holds no state of its own. The MutableState values are passed in, so writes made here to undo,
 * other and custom also recompose any other reader of the same state.
 */
internal class AssistantBubbleActivityContent(
    private val row: DayQuestionRow?,
    private val scope: CoroutineScope,
    private val application: PusulaApplication,
    private val undo: MutableState<String?>,
    private val other: MutableState<Boolean>,
    private val custom: MutableState<String>,
    private val zone: ZoneId,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val ui: State<AssistantUi>,
    private val activity: AssistantBubbleActivity,
) {
    /**
     * As an invoke operator, an instance is called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Pusula · Günüm", style = MaterialTheme.typography.titleMedium)
            if (row != null) {
                // clock renders both ends of the question's window in the given zone.
                Text(text = "${clock(zone, row.startAt)}–${clock(zone, row.endAt)} arasında ne yaptın?", style = MaterialTheme.typography.titleLarge)
                if (row.prediction.isNotBlank()) {
                    Text(text = "Tahmin: ${row.prediction}")
                    // Accepting the prediction sends the prediction text itself as the answer.
                    Button(onClick = { answer(row, application, undo, other, custom, scope, busy, error, row.prediction) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
                        PredictionLabel(row)
                    }
                }
                // With "other" open more suggestions are shown; otherwise the prediction offered above is left out.
                val safeSuggestions = if (other.value) {
                    ui.value.suggestions.take(8)
                } else {
                    // Example: with suggestions [A, B, C, D, E] and prediction B, the closed view
                    // shows A, C and D, while the open view shows all five.
                    ui.value.suggestions.filter { it != row.prediction }.take(3)
                }
                // chunked(2) puts two buttons in each row; with an odd count the last row holds a
                // single button.
                safeSuggestions.chunked(2).forEach { chunk ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The lambda parameter named activity hides the class field activity, the
                        // AssistantBubbleActivity, inside this block, so here it refers only to
                        // the suggestion string.
                        chunk.forEach { activity ->
                            OutlinedButton(onClick = { answer(row, application, undo, other, custom, scope, busy, error, activity) }, modifier = Modifier.weight(1f), enabled = !busy.value) {
                                SuggestionLabel(activity)
                            }
                        }
                    }
                }
                // Toggling only flips the flag; any text typed in custom stays until an answer
                // clears it.
                TextButton(onClick = { other.value = !other.value }, enabled = !busy.value) {
                    OtherLabel()
                }
                if (other.value) {
                    // Input is cut to 100 characters, so pasted longer text is truncated rather
                    // than rejected.
                    OutlinedTextField(value = custom.value, onValueChange = { custom.value = it.take(100) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { CustomFieldLabel() })
                    // Blank or whitespace-only text keeps Save disabled, so this path never
                    // answers with an empty activity.
                    TextButton(onClick = { answer(row, application, undo, other, custom, scope, busy, error, custom.value) }, enabled = !busy.value && custom.value.isNotBlank()) { SubmitLabel() }
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Skip and Later both call assistant.skip on the same question id; Later
                    // differs only by passing defer = true.
                    TextButton(
                        onClick = { runAction(scope, busy, error) { Skip(application, row) } }, enabled = !busy.value,
                    ) {
                        SkipLabel()
                    }
                    TextButton(
                        onClick = { runAction(scope, busy, error) { Later(application, row) } }, enabled = !busy.value,
                    ) {
                        LaterLabel()
                    }
                }
            } else {
                // Once an answer stores an id in undo, a saved confirmation replaces the
                // assistant's status text.
                Text(if (undo.value != null) "Yanıtın kaydedildi." else ui.value.status)
                // minute counts minutes from midnight. For example, 545 gives 545 / 60 = 9 and 545
                // % 60 = 5, which prints as 09:05.
                ui.value.routines.filter { it.decision == "confirmed" && it.remind }.take(2).forEach { routine ->
                    Text("${routine.activity} · %02d:%02d".format(routine.minute / 60, routine.minute % 60))
                }
            }
            // The Undo button sits outside the row check, so it still shows after the row is gone,
            // as long as undo holds a question id.
            undo.value?.let { questionId ->
                TextButton(onClick = { runAction(scope, busy, error) { Undo(application, questionId) } }, enabled = !busy.value) {
                    UndoLabel()
                }
            }
            error.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = { runAction(scope, busy, error) { MuteToday(application) } }, enabled = !busy.value,
                ) {
                    MuteTodayLabel()
                }
                // This button has no enabled condition, so the journal can be opened even while an
                // action is running.
                TextButton(
                    onClick = {
                        activity.startActivity(
                            Intent(activity, MainActivity::class.java)
                                .putExtra(AssistantManager.EXTRA, "journal")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        )
                    },
                ) {
                    DayJournalLabel()
                }
            }
            Text("Küçültmek için baloncuk simgesine dokun.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Answers the bubble's question; the question id is kept so Undo can take the answer back. */
private fun answer(
    row: DayQuestionRow,
    application: PusulaApplication,
    undo: MutableState<String?>,
    other: MutableState<Boolean>,
    custom: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    activity: String,
) = runAction(scope, busy, error) {
    // If the answer call throws, the lines below it don't run, so undo, other and custom keep
    // their previous values.
    application.assistant.answer(row.id, activity)
    undo.value = row.id
    // Closing the "other" panel and clearing the text leaves the next question starting with the
    // short suggestion list and an empty field.
    other.value = false
    custom.value = ""
}

private suspend fun Skip(application: PusulaApplication, row: DayQuestionRow) = application.assistant.skip(row.id)

/**
 * Works like Skip but passes defer = true.
 */
private suspend fun Later(application: PusulaApplication, row: DayQuestionRow) = application.assistant.skip(row.id, defer = true)

/**
 * The id passed here is the one answer() stored in undo.
 */
private suspend fun Undo(application: PusulaApplication, questionId: String) = application.assistant.undo(questionId)

/** No more questions today. */
private suspend fun MuteToday(application: PusulaApplication) = application.assistant.configure(mute = true)

/**
 * The prediction button reads "Evet, " followed by the predicted activity.
 */
@Composable private fun PredictionLabel(row: DayQuestionRow) = Text("Evet, ${row.prediction}")
@Composable private fun SuggestionLabel(activity: String) = Text(activity)
@Composable private fun OtherLabel() = Text("Başka bir şey")
@Composable private fun CustomFieldLabel() = Text("Ne yaptın?")
@Composable private fun SubmitLabel() = Text("Kaydet")
@Composable private fun SkipLabel() = Text("Atla")
@Composable private fun LaterLabel() = Text("Sonra sor")
@Composable private fun UndoLabel() = Text("Geri al")
@Composable private fun MuteTodayLabel() = Text("Bugün sorma")
@Composable private fun DayJournalLabel() = Text("Günlüğü aç")
