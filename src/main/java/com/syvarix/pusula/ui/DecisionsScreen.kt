/*
 * Draws the decision screens: a daily prompt bubble, the list of open and closed decisions, the
 * decision edit form and a guided chat that proposes a decision title. None of these composables
 * changes stored decisions itself; they call `edit` with an `Editor.Decision` selection, which
 * opens `DecisionForm`, or they call `dispatch` with a `UiCommand`. `DecisionForm` builds a
 * `DecisionDraft`, checks it locally with `Decisions.save`, then hands it to the suspending `save`
 * and closes once a newer revision of that decision shows up in the state. `DecisionChatForm`
 * keeps its transcript as a JSON string so it survives recreation, and it can turn a suggested
 * candidate into a quick `DecisionForm`.
 */
package com.syvarix.pusula.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.data.pusulaJson
import com.syvarix.pusula.domain.DecisionDraft
import com.syvarix.pusula.domain.DecisionEntry
import com.syvarix.pusula.domain.DecisionGuide
import com.syvarix.pusula.domain.DecisionMessage
import com.syvarix.pusula.domain.DecisionStatus
import com.syvarix.pusula.domain.DecisionSuggestion
import com.syvarix.pusula.domain.Decisions
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.reminders.DecisionNotifications
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Shows a swipeable prompt card once per day, plus a button that always opens a quick decision
 * form. Either swipe direction hides the card for the rest of the day; a right swipe also opens
 * the quick form.
 */
@Composable
fun DecisionBubble(state: PusulaState, now: Long, edit: (Editor) -> Unit) {
    val context = LocalContext.current
    val preferences = context.getSharedPreferences("decision_bubble", Context.MODE_PRIVATE)
    // The day key comes from `PusulaEngine.today` for the profile and `now`. The same string is
    // stored when the card is dismissed, so the comparison below hides the card only while that
    // day lasts.
    val day = PusulaEngine.today(state, now)
    // `remember(day)` re-reads the preference when the day changes, so the card comes back on a
    // new day without a restart.
    val hidden = remember(day) { mutableStateOf(preferences.getString("hidden_day", "") == day) }
    if (!hidden.value) DecisionSwipe(
        onComplete = { decisionBubbleDismiss(preferences, day, hidden); edit(Editor.Decision(quick = true)) },
        onReview = { decisionBubbleDismiss(preferences, day, hidden) },
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = raised,
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("🧭", style = MaterialTheme.typography.titleLarge)
                Text("Aklındaki bir karar var", fontWeight = FontWeight.Bold)
            }
        }
    }
    OutlinedButton(onClick = { edit(Editor.Decision(quick = true)) }, Modifier.fillMaxWidth()) {
        Text("+ Kaydır: karar ver / tekrar bak / aç")
    }
}

/**
 * Updates the in-memory flag first so the card vanishes on this frame; `apply()` then writes the
 * day to preferences asynchronously.
 */
private fun decisionBubbleDismiss(preferences: SharedPreferences, day: String, hidden: MutableState<Boolean>) { hidden.value = true; preferences.edit().putString("hidden_day", day).apply() }

/**
 * Maps every `DecisionStatus` to its label. The `when` is exhaustive, so adding a status value
 * forces a new label here.
 */
fun decisionStatus(status: DecisionStatus) = when (status) {
    DecisionStatus.PENDING -> "Karar bekliyor"
    DecisionStatus.WAITING -> "Bilgi / koşul bekliyor"
    DecisionStatus.DECIDED -> "Karar verildi"
    DecisionStatus.DROPPED -> "Vazgeçildi"
}

/**
 * Lists open decisions first, then an optional history of resolved ones, then the weekly reminder
 * switch. All edits go through `edit`, and reminder changes go through `dispatch`.
 */
@Composable
fun DecisionsScreen(
    state: PusulaState,
    now: Long,
    dispatch: (UiCommand) -> Unit,
    edit: (Editor) -> Unit,
    chat: () -> Unit,
) {
    val context = LocalContext.current
    // Read once from `DecisionNotifications` when this composable first runs. After that, only the
    // switch below changes the value, and it is not saved across recreation.
    val discovery = remember { mutableStateOf(DecisionNotifications.discoveryEnabled(context)) }
    var history by rememberSaveable { mutableStateOf(false) }
    // Entries with a review time come first, earliest first. Entries without one sort last,
    // because null becomes `Long.MAX_VALUE`. Ties go to the most recently updated, e.g. reviewAt
    // values 500, null and 300 order as 300, 500, null.
    val open = state.decisions
        .filter { !Decisions.resolved(it.status) }
        .sortedWith(
            compareBy<DecisionEntry> { it.reviewAt ?: Long.MAX_VALUE }
                .thenByDescending { it.updatedAt },
        )

    Label("AKLINDA TAŞIDIKLARIN")
    Text("Ertelenmiş kararlar", style = MaterialTheme.typography.headlineLarge)
    Text("Konuyu bırak, zamanı gelince yeniden bak. Kararını verdiysen hemen kaydet ve kutla.", color = muted)

    Button(onClick = { edit(Editor.Decision(quick = true)) }, Modifier.fillMaxWidth()) {
        Text("+ Karar aç ve hemen kapat")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { edit(Editor.Decision()) }, Modifier.weight(1f)) {
            Text("+ Karar ekle / erkene al")
        }
        OutlinedButton(onClick = chat, Modifier.weight(1f)) { Text("+ Konuşarak bulalım") }
    }
    if (open.isEmpty()) PCard { Text("Henüz açık karar yok. Taşınan bir mesele varsa + ile önüne koyalım.", color = muted) }
    Text("Kartı sağa kaydır: Tamamlandı · sola kaydır: Tekrar bak. Değişiklik açılan formu kaydettiğinde uygulanır.", color = muted, style = MaterialTheme.typography.bodySmall)
    // Both the swipe gestures and the buttons open the form with an action; nothing changes until
    // that form is saved.
    open.forEach { entry ->
        key(entry.decisionId, entry.revision) {
            DecisionSwipe(
                onComplete = { edit(Editor.Decision(id = entry.decisionId, action = "complete")) },
                onReview = { edit(Editor.Decision(id = entry.decisionId, action = "review")) },
            ) {
                // A missing `reviewAt` counts as `Long.MAX_VALUE`, so an entry without a review
                // time is not shown as due. One whose time is at or before `now` gets the `gold`
                // accent.
                val due = (entry.reviewAt ?: Long.MAX_VALUE) <= now
                PCard(Modifier, if (due) gold else sage) {
                    Label(decisionStatus(entry.status).uppercase())
                    Text(entry.title, style = MaterialTheme.typography.titleLarge)
                    if (entry.note.isNotBlank()) Text(entry.note, color = muted)
                    entry.reviewAt?.let { Text("Tekrar bak: ${decisionTime(it, state)}", color = if (due) gold else muted) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Button(onClick = { edit(Editor.Decision(id = entry.decisionId, action = "complete")) }, Modifier.weight(1f)) {
                            Text("Tamamlandı")
                        }
                        OutlinedButton(onClick = { edit(Editor.Decision(id = entry.decisionId, action = "review")) }, Modifier.weight(1f)) {
                            Text("Tekrar bak")
                        }
                    }
                    TextButton(onClick = { edit(Editor.Decision(id = entry.decisionId)) }) { Text("Düzenle") }
                }
            }
        }
    }

    TextButton(onClick = { history = !history }) {
        // The count is taken over all resolved decisions each time this label draws, whether or
        // not the history is open.
        Text(if (history) "Kapanan kararları gizle" else "Kapanan kararlar (${state.decisions.count { Decisions.resolved(it.status) }})")
    }
    // History is ordered newest update first. Its single button opens the form with no action, so
    // the status comes from the stored entry.
    if (history) state.decisions.filter { Decisions.resolved(it.status) }.sortedByDescending { it.updatedAt }.forEach { entry ->
        PCard {
            Label(decisionStatus(entry.status))
            Text(entry.title, style = MaterialTheme.typography.titleMedium)
            // Shows the outcome, or the note when the outcome is blank.
            Text(entry.outcome.ifBlank { entry.note }, color = muted)
            TextButton(onClick = { edit(Editor.Decision(id = entry.decisionId)) }) { Text("Tekrar aç") }
        }
    }

    PCard {
        Text("Küçük bir yoklama", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text("Haftada bir, aklında kalanları konuşmaya davet et", Modifier.weight(1f))
            // The local state flips at once so the switch moves immediately. Turning it on also
            // dispatches a notification permission request; turning it off only dispatches the
            // reminder change.
            Switch(discovery.value, {
                discovery.value = it
                dispatch(UiCommand.DecisionReminders(it))
                if (it) dispatch(UiCommand.RequestNotifications)
            })
        }
        Text("Seçtiğin karar tarihleri ayrıca hatırlatılır. Baloncukta özel karar metni görünmez. ‘Şimdi değil’ ile kapatabilirsin.", color = muted)
        TextButton(onClick = { dispatch(UiCommand.RequestNotifications) }) { Text("Bildirim iznini kontrol et") }
    }
    Text("Kutlama bir konuyu ilk kez netleştirdiğinde gelir. Kararlar rota puanını veya alışkanlık zincirini değiştirmez.", color = muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * Wraps `content` in a `SwipeToDismissBox` used as a two-way gesture. A start-to-end swipe calls
 * `onComplete` and end-to-start calls `onReview`.
 */
@Composable
private fun DecisionSwipe(
    onComplete: () -> Unit,
    onReview: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The swipe state keeps the `confirmValueChange` lambda it was first given. Reading the
    // callbacks through `rememberUpdatedState` makes that lambda call the latest ones passed in.
    val complete by rememberUpdatedState(onComplete)
    val review by rememberUpdatedState(onReview)
    // A swipe only triggers the callback; the card always snaps back.
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = {
        when (it) {
            SwipeToDismissBoxValue.StartToEnd -> complete()
            SwipeToDismissBoxValue.EndToStart -> review()
            SwipeToDismissBoxValue.Settled -> Unit
        }
        false
    })
    SwipeToDismissBox(
        swipe,
        backgroundContent = {},
    ) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() } }
}

/**
 * Formats epoch milliseconds as day.month.year and 24-hour time in the profile's time zone.
 * `ZoneId.of` throws if `timeZone` is not a valid zone id.
 */
internal fun decisionTime(at: Long, state: PusulaState) =
    Instant.ofEpochMilli(at).atZone(ZoneId.of(state.profile.timeZone))
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))

/**
 * Edits one decision or creates a new one, depending on whether `selection.id` matches a stored
 * decision. The selection's `quick` flag and `action` decide the starting status and which fields
 * are shown.
 */
@Composable
fun DecisionForm(
    state: PusulaState,
    selection: Editor.Decision,
    save: suspend (DecisionDraft) -> Unit,
    close: () -> Unit,
) {
    val existing = state.decisions.firstOrNull { it.decisionId == selection.id }
    // Captured once and saved, so the draft keeps expecting the revision that existed when the
    // form opened, even if the state moves on. A new decision starts at 0.
    val initialRevision = rememberSaveable { existing?.revision ?: 0 }
    // A new decision gets a random UUID. It is saved so a recreated form keeps writing to the same
    // id.
    val id = rememberSaveable { selection.id ?: UUID.randomUUID().toString() }
    val title = rememberSaveable { mutableStateOf(existing?.title ?: selection.title) }
    // An explicit action wins: "complete" gives DECIDED and "review" gives PENDING. Otherwise the
    // stored status is used, and a new quick decision defaults to DECIDED, a new normal one to
    // PENDING. This value only seeds the saved state below.
    val initialStatus = when (selection.action) {
        "complete" -> DecisionStatus.DECIDED
        "review" -> DecisionStatus.PENDING
        else -> existing?.status ?: if (selection.quick) DecisionStatus.DECIDED else DecisionStatus.PENDING
    }
    // Kept as the enum name, a plain `String`, inside `rememberSaveable`, then turned back into
    // the enum with `valueOf` on each composition.
    val status = rememberSaveable { mutableStateOf(initialStatus.name) }
    val note = rememberSaveable { mutableStateOf(existing?.note ?: selection.reason) }
    val outcome = rememberSaveable { mutableStateOf(existing?.outcome ?: "") }
    // Converts a stored review time back to an ISO `yyyy-MM-dd` string in the profile zone, which
    // is the format `LocalDate.parse` accepts on submit. With no review time the field starts
    // empty.
    val date = rememberSaveable {
        mutableStateOf(
            existing?.reviewAt?.let {
                Instant.ofEpochMilli(it)
                    .atZone(ZoneId.of(state.profile.timeZone))
                    .toLocalDate()
                    .toString()
            }.orEmpty(),
        )
    }
    // `error` and `busy` use plain `remember`, so recreation resets them. `submitted` is saved,
    // which lets the effect below still close the form afterwards.
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val submitted = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val currentStatus = DecisionStatus.valueOf(status.value)
    // Close as soon as a newer revision of this decision has been stored.
    LaunchedEffect(state.decisionEntries, submitted.value) {
        // After a submit, any stored entry for this id with a revision above `initialRevision`
        // closes the form. This still works if the coroutine that would have called `close()` was
        // cancelled because the form left composition.
        if (submitted.value && state.decisionEntries.any { it.decisionId == id && it.revision > initialRevision }) close()
    }
    val submit: () -> Unit = submit@{
        // Guards against double submits, in addition to the disabled button.
        if (busy.value) return@submit
        try {
            // The reminder fires at 19:00 in the profile's time zone.
            val review = if (!Decisions.resolved(currentStatus) && date.value.isNotBlank()) {
                LocalDate.parse(date.value.trim()).atTime(19, 0)
                    .atZone(ZoneId.of(state.profile.timeZone))
                    .toInstant().toEpochMilli()
            } else null
            val draft = DecisionDraft(
                decisionId = id,
                expectedRevision = initialRevision,
                title = title.value,
                status = currentStatus,
                note = note.value,
                outcome = if (selection.quick && outcome.value.isBlank() && currentStatus == DecisionStatus.DECIDED)
                    title.value else outcome.value,
                reviewAt = review,
            )
            // A local check run before anything is sent; its return value is ignored. If it
            // throws, the outer catch shows the message and no flags are set.
            Decisions.save(state, draft, System.currentTimeMillis(), "validation")
            // Flags are set before launching, so the button disables and the close-on-new-revision
            // effect is armed at once.
            busy.value = true
            submitted.value = true
            error.value = null
            scope.launch {
                // Cancellation is rethrown rather than shown as an error.
                try { save(draft); close() }
                catch (problem: CancellationException) { throw problem }
                catch (problem: Exception) {
                    // Clearing `submitted` stops the effect from closing the form after a failed
                    // save. The error shows the exception message, or a fallback when the message
                    // is missing or blank.
                    submitted.value = false
                    error.value = problem.message?.takeIf(String::isNotBlank)
                        ?: "Karar kaydedilemedi. Ayrıntı alınamadı."
                } finally { busy.value = false }
            }
        } catch (problem: Exception) {
            // A bad date produces a format hint; any other exception's message is shown as is.
            error.value = if (problem is DateTimeParseException)
                "Tarihi YYYY-AA-GG biçiminde yaz."
            else problem.message
        }
    }
    Modal(
        if (selection.quick) "Kararını kutlayalım" else "Kararına yeniden bak",
        close,
        null,
    ) {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it.take(200) },
                label = { Text(if (selection.quick) "Karar verdiğin konu" else "Hangi meseleyi bırakıyorsun?") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
            )
            // The status picker is hidden only for a new quick decision. Editing an existing one
            // shows it even in quick mode.
            if (!selection.quick || existing != null) ChoiceList(
                DecisionStatus.entries.map { it.name to decisionStatus(it) },
                status.value,
            ) { status.value = it; error.value = null }
            // The outcome field appears only in the full form when DECIDED. In quick mode the
            // outcome comes from the rule at submit.
            if (!selection.quick && currentStatus == DecisionStatus.DECIDED) {
                OutlinedTextField(
                    outcome.value,
                    { outcome.value = it.take(2000) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Karar sonucu") },
                    minLines = 2,
                )
            }
            if (!selection.quick) {
                OutlinedTextField(
                    note.value,
                    { note.value = it.take(2000) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Not (isteğe bağlı)") },
                    minLines = 2,
                )
                // The review date is offered only for unresolved statuses, matching the rule that
                // drops it for resolved ones at submit.
                if (!Decisions.resolved(currentStatus)) {
                    OutlinedTextField(
                        date.value,
                        { date.value = it.take(10) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Tekrar bakmak istediğin güne kadar") },
                        singleLine = true,
                    )
                    Text("İsteğe bağlı. Seçtiğin gün 19:00'da hatırlatılır; boşsa sadece listende kalır.", color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            error.value?.let { Text(it, color = coral) }
            Button(submit, Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text(if (busy.value) "Kaydediliyor…" else if (selection.quick) "Kaydet ve kutla" else "Kararı kaydet")
            }
            if (existing != null) {
                Text("Önceki değerlendirmeler", style = MaterialTheme.typography.titleMedium)
                // Shows every stored entry for this decision id, newest update first.
                state.decisionEntries.filter { it.decisionId == id }.sortedByDescending { it.updatedAt }.forEach { entry ->
                    Text("${decisionTime(entry.updatedAt, state)} · ${decisionStatus(entry.status)}", color = sage)
                    Text(entry.title)
                    if (entry.note.isNotBlank()) Text(entry.note, color = muted)
                    if (entry.outcome.isNotBlank()) Text(entry.outcome, color = muted)
                    entry.reviewAt?.let { Text("Tekrar bak: ${decisionTime(it, state)}", color = muted) }
                    HorizontalDivider(color = raised)
                }
            }
    }
}

/**
 * Runs a short chat that suggests a decision title. Replies come from the provided `ask` when the
 * online switch is on, and from `DecisionGuide.respond` otherwise. A suggested candidate can be
 * sent to a quick `DecisionForm` through `edit`.
 */
@Composable
fun DecisionChatForm(
    ask: suspend (List<DecisionMessage>) -> DecisionSuggestion,
    edit: (Editor) -> Unit,
    close: () -> Unit,
) {
    // The transcript is a JSON string so `rememberSaveable` can keep it. It starts as an empty
    // JSON array, meaning no messages.
    val transcript = rememberSaveable { mutableStateOf("[]") }
    // Decoded again only when the JSON string changes.
    val messages = remember(transcript.value) { pusulaJson.decodeFromString(ListSerializer(DecisionMessage.serializer()), transcript.value) }
    val input = rememberSaveable { mutableStateOf("") }
    val online = rememberSaveable { mutableStateOf(false) }
    val candidate = rememberSaveable { mutableStateOf<String?>(null) }
    val reason = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun store(next: List<DecisionMessage>) { transcript.value = pusulaJson.encodeToString(ListSerializer(DecisionMessage.serializer()), next) }
    // Builds the next transcript with the new user message, capped at 2000 characters. It only
    // stores that message together with a reply, so a failed request leaves the transcript and the
    // input unchanged.
    fun send(text: String) {
        if (busy.value || text.isBlank()) return
        val next = messages + DecisionMessage("user", text.take(2000))
        // Both user and assistant messages count toward the limits. With 14 messages the 15th is
        // allowed; with 15, a new one is refused. The total length of all messages must also stay
        // within 11000 characters.
        if (next.size > 15 || next.sumOf { it.content.length } > 11000) {
            error.value = "Sohbet uzadı. Adayı kaydedebilir veya yeni bir sohbet açabilirsin."
            return
        }
        busy.value = true
        // The error is cleared before launching. Callers can therefore check `error.value` right
        // after `send` returns to see whether the request was refused by the limits.
        error.value = null
        scope.launch {
            try {
                val suggestion = if (online.value) ask(next) else DecisionGuide.respond(next)
                // Saves the user message and the reply together, built from the transcript as it
                // was when `send` was called. The candidate is replaced even when the reply
                // carries none.
                store(next + DecisionMessage("assistant", suggestion.reply))
                candidate.value = suggestion.candidateTitle
                reason.value = suggestion.candidateReason
                input.value = ""
            } catch (problem: CancellationException) {
                throw problem
            } catch (problem: Exception) {
                error.value = problem.message ?: "Yanıt alınamadı. Yazdıkların duruyor; yeniden deneyebilirsin."
            } finally {
                busy.value = false
            }
        }
    }
    Modal("Konuşarak bulalım", close, null) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Text("Bilgisayara yerel istek hazırla", Modifier.weight(1f))
                Switch(online.value, { online.value = it }, enabled = !busy.value)
            }
            Text(
                if (online.value)
                    "Gönder dediğinde bu sohbet yerel kutuya eklenir. Quick Share ile bilgisayarına gönder; yanıt paketini içeri aldığında Yerel paylaşım ekranından oku."
                else
                    "Çevrimdışı rehber · hazır sorularla ilerler, AI analizi yapmaz. Sohbetten yalnız onayladığın karar kaydedilir.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            PCard {
                Text("Yönerge: Konu, şu ana kadar düşünülenler ve şimdilik elinde kalan sorumluluk emniyetlice ayrılmıyorsa geç. Kusursuz bir karar değil, değişebilen odaklı bir not üret.", color = muted)
            }
            messages.forEach { PCard(Modifier, if (it.role == "user") muted else sage) { Text(it.content) } }
            // Offline, right after the first exchange (two messages), a ready-made reply is
            // offered.
            if (!online.value && messages.size == 2) {
                OutlinedButton({ send("Seçimim henüz belirsiz.") }, enabled = !busy.value) {
                    Text("Belirsiz — yanına bir ayrım ekle")
                }
            }
            candidate.value?.let { title ->
                PCard(Modifier, gold) {
                    Text("Karar adayı", style = MaterialTheme.typography.titleMedium)
                    Text(title, style = MaterialTheme.typography.headlineSmall)
                    if (reason.value.isNotBlank()) Text(reason.value, color = muted)
                    Text("Kaydederken varsayılan kapalı şekilde verilir. İstersen formda açık kararına çevir.", color = muted, style = MaterialTheme.typography.bodySmall)
                    // Opens a quick form with the candidate as its title and the reason as its
                    // note, so it starts as DECIDED.
                    TextButton({ edit(Editor.Decision(title = title, reason = reason.value, quick = true)) }, Modifier.fillMaxWidth()) { Text("Tek dokunuşla kaydet") }
                    TextButton({
                        if (!busy.value) {
                            send("Kapanmasın; adayı biraz düzenleyelim.")
                            // `send` returns before the reply arrives. A null error here means the
                            // request was launched, so the old candidate is dropped; when the
                            // limits refuse the request, it stays.
                            if (error.value == null) candidate.value = null
                        }
                    }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                        Text("Adayı düzenle")
                    }
                }
            }
            OutlinedTextField(
                input.value,
                { input.value = it.take(2000) },
                label = { Text("Cevabın") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
            error.value?.let { Text(it, color = coral) }
            Button({ send(input.value) }, Modifier.fillMaxWidth(), enabled = !busy.value && input.value.isNotBlank()) {
                Text(if (busy.value) "Hazırlanıyor…" else "Yanıtla")
            }
            // Skips the chat and opens an empty quick form; the transcript is kept.
            OutlinedButton({ edit(Editor.Decision(quick = true)) }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text("Boş formla devam et")
            }
            TextButton({
                // Clears the transcript, candidate, reason, input and error. The online switch
                // keeps its setting.
                store(emptyList()); candidate.value = null; reason.value = ""; input.value = ""; error.value = null
            }, enabled = !busy.value) { Text("Sohbeti sıfırla") }
    }
}
