/*
 * Renders a Compose form for back-dating behaviour records. It lists the selected day's events
 * with correct and cancel actions, then collects the fields for adding a forgotten event. All form
 * state lives in MutableState holders passed in by the caller, which the class only reads and
 * writes. Correct and cancel only set correctId, or cancelId with cancelReason, and the form does
 * nothing further with them. Adding builds a UiCommand.AddHistorical, turns day and time into
 * epoch millis in the profile's zone via at, and hands the command to submit, which runs save on
 * the given scope while busy is set.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * kind is a plain value, separate from kindName, so the option list and the single-behaviour
 * fields follow the kind passed in, not the choice just made. Events whose ids are missing from
 * active are shown as cancelled.
 */
internal class HistoryFormContent(
    private val day: MutableState<String>,
    private val time: MutableState<String>,
    private val state: PusulaState,
    private val kindName: MutableState<String>,
    private val target: MutableState<String>,
    private val kind: EventKind,
    private val title: MutableState<String>,
    private val score: MutableState<String>,
    private val dimension: MutableState<String>,
    private val reason: MutableState<String>,
    private val extraNote: MutableState<String>,
    private val scope: CoroutineScope,
    private val save: suspend (UiCommand) -> Unit,
    private val requestId: MutableState<String>,
    private val now: Long,
    private val busy: MutableState<Boolean>,
    private val active: Set<String>,
    private val correctId: MutableState<String?>,
    private val cancelId: MutableState<String?>,
    private val cancelReason: MutableState<String>,
    private val error: MutableState<String?>,
    private val saved: MutableState<Boolean>,
) {
    /**
     * Emits, in order: the intro text, quick day buttons, the date-time picker, the selected day's
     * event list, and then the add section.
     */
    @Composable
    operator fun invoke(
        it: ColumnScope,
    ) {
        Text(
            "Gerçekte yaptığın davranışı gerçekleştiği tarih ve saatle ekle. Zincir ve rota yeniden hesaplanır. İlk kayıt, ekleme zamanı ve iptal nedeni korunur.",
            color = muted,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Yesterday is today's string from PusulaEngine parsed as an ISO date, minus one day,
            // so day keeps the yyyy-MM-dd form that LocalDate.toString gives. Unlike the pickers,
            // these buttons also work while busy.
            OutlinedButton(onClick = {
                day.value = LocalDate.parse(PusulaEngine.today(state, now)).minusDays(1).toString()
            }) { Text("Dün") }
            OutlinedButton(onClick = {
                day.value = PusulaEngine.today(state, now)
            }) { Text("Bugün") }
        }
        // The setters ignore input while busy, so the date and time cannot change under a running
        // save. The second picker further down writes the same state, so both pickers always show
        // the same values.
        DateTimeChoices(
            day = day.value,
            time = time.value,
            setDay = { if (!busy.value) day.value = it },
            setTime = { if (!busy.value) time.value = it },
        )
        Text("Bu tarihin kayıtları", style = MaterialTheme.typography.titleMedium)
        val selectedDay = day.value
        // Drops both kinds of cancellation event and every event whose local day, as computed by
        // PusulaEngine.today, is not the selected day. The comparison is on strings, so day must
        // have the same format that today returns. The remaining events are listed newest first.
        val events = state.events.filterNot {
            it.kind in listOf(
                EventKind.CANCELLATION,
                EventKind.HISTORY_CANCELLATION,
            ) || PusulaEngine.today(state, it.occurredAt) != selectedDay
        }.sortedByDescending { event -> event.occurredAt }
        if (events.isEmpty()) Text("Bu tarihte davranış kaydı yok.", color = muted)
        events.forEach { event ->
            HorizontalDivider()
            // Label falls back from the habit's name to the life area's name, then to the event's
            // own behaviorTitle.
            val label = state.habits.firstOrNull { it.id == event.habitId }?.name
                ?: state.lifeAreas.firstOrNull { it.id == event.lifeAreaId }?.name
                ?: event.behaviorTitle
            Text(
                "${historyKind(event.kind)} · $label · ${dateTime(state, event.occurredAt)}",
                modifier = Modifier.fillMaxWidth()
                    .clickable(
                        enabled = !busy.value && event.id in active && event.kind != EventKind.RECOVERY,
                    ) { correctId.value = event.id },
            )
            event.personalScore?.let { Text("Puan: $it") }
            if (event.note.isNotBlank()) Text(event.note)
            // A non-null recordedAt marks an event that was added later; its correctionReason is
            // shown beside the time it was recorded.
            event.recordedAt?.let {
                Text(
                    "Sonradan eklendi: ${dateTime(state, it)} · ${event.correctionReason}",
                    color = muted,
                )
            }
            // Cancellations point back through cancelledEventId and are listed oldest first, with
            // a blank reason replaced by a default text. Each row scans all of state.events, so
            // the work grows with events times rows.
            state.events.filter {
                it.cancelledEventId == event.id
            }.sortedBy { it.occurredAt }.forEach { cancellation ->
                Text(
                    "İptal işlemi: ${dateTime(state, cancellation.occurredAt)} · ${cancellation.correctionReason.ifBlank { "Yanlış dokunuş geri alındı" }}",
                    color = muted,
                )
            }
            // An inactive event gets only the cancelled label; return@forEach skips its action row
            // and moves on to the next event.
            if (event.id !in active) {
                Text("İptal edildi · hesaplara katılmıyor", color = coral)
                return@forEach
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Recovery events can be cancelled but never corrected.
                if (event.kind != EventKind.RECOVERY) {
                    TextButton(
                        onClick = { correctId.value = event.id },
                        enabled = !busy.value,
                    ) { Text("Düzelt") }
                }
                // Pre-fills a default cancel reason, which the caller can show and edit.
                TextButton(
                    onClick = {
                        cancelId.value = event.id
                        cancelReason.value = "Yanlış kaydettim"
                    },
                    enabled = !busy.value,
                ) { Text("İptal et") }
            }
        }
        HorizontalDivider()
        Text("Unutulan davranışı ekle", style = MaterialTheme.typography.titleMedium)
        // ChoiceList is keyed by the enum name. Picking a kind clears target, because target ids
        // come from a list that differs by kind.
        val kinds = listOf(
            EventKind.GOOD_COMPLETION,
            EventKind.BAD_OCCURRENCE,
            EventKind.BAD_AVOIDANCE,
            EventKind.LIFE_CONTACT,
            EventKind.SINGLE_BEHAVIOR,
        )
        ChoiceList(
            kinds.map { it.name to historyKind(it) },
            kindName.value,
            { kindName.value = it; target.value = "" },
        )
        // Both bad kinds pick from BAD habits. Any other kind, SINGLE_BEHAVIOR included, gets no
        // options and uses title, score and dimension instead.
        val options = when (kind) {
            EventKind.GOOD_COMPLETION -> state.habits.filter { it.kind == HabitKind.GOOD }
                .map { it.id to it.name }

            EventKind.BAD_OCCURRENCE, EventKind.BAD_AVOIDANCE ->
                state.habits.filter { it.kind == HabitKind.BAD }
                    .map { it.id to it.name }

            EventKind.LIFE_CONTACT -> state.lifeAreas.map { it.id to it.name }
            else -> emptyList()
        }
        if (kind == EventKind.SINGLE_BEHAVIOR) {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it.take(200) },
                label = { Text("Davranış") },
            )
            // Three characters is enough for "-10", but the range is not checked here. At submit,
            // toInt throws on text such as "" or "-", and that error lands in the error text.
            OutlinedTextField(
                value = score.value,
                onValueChange = { score.value = it.take(3) },
                label = { Text("Kendi puanın (-10..10)") },
            )
            // Only one dimension can be chosen; at submit it is sent as a one-element list.
            ChoiceList(state.dimensions.map { it.id to it.name }, dimension.value, {
                dimension.value = it
            })
        } else {
            ChoiceList(options, target.value, { target.value = it })
        }
        DateTimeChoices(
            day = day.value,
            time = time.value,
            setDay = { if (!busy.value) day.value = it },
            setTime = { if (!busy.value) time.value = it },
        )
        // Each reason is its own key and label; the chosen one starts the reason string sent with
        // the command.
        ChoiceList(
            listOf(
                "Kaydetmeyi unuttum",
                "Saati yanlış seçtim",
                "Günü yanlış seçtim",
            ).map { it to it },
            reason.value,
            { if (!busy.value) reason.value = it },
        )
        // A non-blank note is appended to the reason after a colon: "Saati yanlış seçtim" with
        // note "x" is sent as "Saati yanlış seçtim: x".
        OutlinedTextField(
            value = extraNote.value,
            onValueChange = { extraNote.value = it.take(1000) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Not / kanıt (seçmeli)") },
        )
        Text(
            "Planlı tarihten önce veya sonra yaptığını da kaydedebilirsin. Aralıklı işlerde sonraki tarih yaptığın günden hesaplanır. Mevcut kaydın tarihini veya saatini Düzelt ile değiştirebilirsin.",
            color = muted,
        )
        error.value?.let { Text(it, color = coral) }
        if (saved.value) Text("Kaydedildi.", color = sage)
        Button(
            onClick = {
                // A bad date, time or score, or a failing submit, ends up as the error text.
                runCatching {
                    // Throws if day or time is not ISO text, or if the profile's zone id is
                    // invalid.
                    val occurred = at(state, day, time)
                    // score is parsed only for SINGLE_BEHAVIOR, and other kinds send 0. The
                    // current requestId goes with the command, so a retry after a failed save
                    // sends the same id.
                    val command = UiCommand.AddHistorical(
                        kind = kind,
                        targetId = target.value,
                        occurredAt = occurred,
                        reason = reason.value + if (extraNote.value
                                .isBlank()
                        ) "" else ": ${extraNote.value}",
                        title = title.value,
                        score = if (kind == EventKind.SINGLE_BEHAVIOR) score.value
                            .toInt() else 0,
                        dimensions = if (kind == EventKind.SINGLE_BEHAVIOR) {
                            listOf(dimension.value)
                        } else {
                            emptyList()
                        },
                        requestId = requestId.value,
                    )
                    // Runs only after a successful save. It clears the per-entry fields but keeps
                    // day, time, kind and reason, so several entries for the same day can be added
                    // in a row.
                    submit(scope, busy, error, saved, save, requestId, command) {
                        extraNote.value = ""
                        target.value = ""
                        title.value = ""
                        dimension.value = ""
                    }
                }.onFailure {
                    // Used when the exception carries no message of its own.
                    error.value = it.message ?: "Tarih, saat ve seçimini kontrol et."
                }
            },
            enabled = !busy.value,
        ) { Text("Geçmiş kaydı ekle") }
    }
}

/** The chosen day and time as an instant in the profile's zone. */
private fun at(state: PusulaState, day: MutableState<String>, time: MutableState<String>): Long =
    LocalDate.parse(day.value).atTime(java.time.LocalTime.parse(time.value))
        .atZone(java.time.ZoneId.of(state.profile.timeZone)).toInstant().toEpochMilli()

/** Saves once at a time; a new request id is drawn only after a save went through. */
private fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    saved: MutableState<Boolean>,
    save: suspend (UiCommand) -> Unit,
    requestId: MutableState<String>,
    command: UiCommand,
    complete: () -> Unit,
) {
    // A second tap while a save is running is ignored; busy stays true until the launched
    // coroutine ends.
    if (busy.value) return
    busy.value = true
    // Clears the outcome of the last attempt, so only the new result is shown.
    error.value = null
    saved.value = false
    scope.launch {
        try {
            save(command)
            // complete, the new request id and the saved flag are reached only if save returns
            // without throwing.
            complete()
            requestId.value = java.util.UUID.randomUUID().toString()
            saved.value = true
        } catch (failure: Exception) {
            // Coroutine cancellation is rethrown so it propagates instead of being shown as a save
            // error.
            if (failure is java.util.concurrent.CancellationException) throw failure
            error.value = failure.message ?: "Kaydedilemedi; bilgilerin korundu."
        } finally {
            // busy is cleared on success, on failure and on cancellation alike.
            busy.value = false
        }
    }
}
