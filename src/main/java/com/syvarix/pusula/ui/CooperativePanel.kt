/*
 * Shows the cooperative-process card and one modal dialog whose content is picked by a string key,
 * and saves changes through the application's CooperativeStore. The store's state flow is
 * collected as a pair whose first element turns true once a value arrives, and the dialog is drawn
 * only while that process is present and the key is non-empty. Text, step, kind, date and flag
 * values live in remembered MutableState holders that the card content and the dialog branches
 * both read and write, so input left by one dialog can prefill the next. Writes go through the
 * local update and run helpers or the top-level runGuarded and updateProcess helpers, which raise
 * a busy flag, clear the error, close the dialog on success and set an error text on failure. The
 * remaining top-level functions reset dialog state, convert between epoch milliseconds and
 * minute-precision local date-time text, and label action statuses.
 */
package com.syvarix.pusula.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.cooperative.CooperativeReminders
import com.syvarix.pusula.cooperative.CooperativeStore
import com.syvarix.pusula.cooperative.CooperativeTransfer
import com.syvarix.pusula.domain.ActionStatus
import com.syvarix.pusula.domain.CooperativeFlow
import com.syvarix.pusula.domain.CooperativeProcess
import com.syvarix.pusula.domain.CooperativeResult
import com.syvarix.pusula.domain.CooperativeSnapshot
import com.syvarix.pusula.domain.Knowledge
import com.syvarix.pusula.domain.KnownField
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.reminders.ReminderScheduler
import com.syvarix.pusula.transfer.LocalShare
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Records are stamped with the caller's now, while share export, weekly summaries and extra
 * reminder requests read System.currentTimeMillis themselves. edit hands an Editor.Decision back
 * to the caller, and requestNotifications is wired to the permission button in the reminders
 * dialog.
 */
@Composable
fun CooperativePanel(
    state: PusulaState,
    now: Long,
    edit: (Editor) -> Unit,
    requestNotifications: () -> Unit
) {
    val context = LocalContext.current
    // The cast requires the application object to be a PusulaApplication; with any other
    // Application class it throws ClassCastException.
    val store =
        (context.applicationContext as PusulaApplication).cooperative
    // The first flag tells whether the store has delivered its first value.
    val loadedState = remember(store) { store.state.map { true to it } }.collectAsState(false to null)
    val loaded by loadedState
    val scope = rememberCoroutineScope()
    // Set while a launched write runs; buttons that read it are disabled, and the dialog cannot be
    // dismissed while it is true.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Key of the open dialog; the empty string means no dialog, and each successful write through
    // update, run or runGuarded sets it back to empty.
    val dialog = remember { mutableStateOf("") }
    // One text buffer is shared by the proposal, result, weekly, blocked, micro, share and message
    // dialogs, and each field applies its own length cap in onValueChange. Switching dialogs
    // without openDialog keeps the old text.
    val micro = remember { mutableStateOf("") }
    val condition = remember { mutableStateOf("") }
    val date = remember { mutableStateOf("") }
    // Step chosen for a result record, set to 1 through 6 by the step buttons; type holds the
    // result kind key that recordResult receives.
    val step = remember { mutableStateOf(1) }
    val type = remember { mutableStateOf("note") }
    // Id of the result being corrected, or null for a new record. The plan dialog's correction
    // button sets it, openDialog clears it, and it goes to recordResult as its last argument.
    val corrected = remember { mutableStateOf<String?>(null) }
    val draftFields = remember { mutableStateOf<Map<String, KnownField>>(emptyMap()) }
    // Holds only digits, at most 15, so the text is either empty or parses as a Long.
    val proposalRevision = remember { mutableStateOf("") }
    // Times are kept as typed text, starting at 12:30 and 18:00, and go to setReminders without
    // being parsed here.
    val reminderTime = remember { mutableStateOf("12:30") }
    val weeklyTime = remember { mutableStateOf("18:00") }
    // Summary snapshot built by the weekly dialog's button; export reads it and fails if it is
    // still null.
    val shareDraft = remember { mutableStateOf<CooperativeSnapshot?>(null) }
    // Confirmation for a done result; the save button stays disabled for kind done until it is
    // checked, and picking a step clears it.
    val checked = remember { mutableStateOf(false) }
    val revision = remember { mutableStateOf(0L) }
    // Always formats in Europe/Istanbul as yyyy-MM-dd'T'HH:mm, so seconds are dropped; the result
    // goes into the date field as prefill text.
    fun dateText(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.of("Europe/Istanbul"))
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
    // Applies a change to the process that was shown on screen and closes the dialog on success.
    fun update(
        process: CooperativeProcess,
        transform: (CooperativeProcess) -> CooperativeProcess
    ) {
        scope.launch {
            busy.value = true
            error.value = ""
            // The revision of the process passed in, captured when this was called, is handed to
            // the store together with the transform. Any exception the store throws ends in the
            // single fixed message below.
            runCatching { store.update(process.revision, transform) }
                .onSuccess {
                    dialog.value = ""
                    revision.value += 1
                }
                .onFailure {
                    // The exception is dropped; every failure shows this same text whatever its
                    // cause.
                    error.value = "Metin çok uzun veya geçersiz biçimde."
                }
            busy.value = false
        }
    }
    // Follows the same steps as update for any suspend block, but carries no revision and shows a
    // different failure text, so a block that throws keeps the dialog open with that message.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy.value = true
            error.value = ""
            runCatching { block() }
                .onSuccess {
                    dialog.value = ""
                }
                .onFailure {
                    error.value = "Kaydedilemedi. Durum doğrulanmadı; tekrar dene."
                }
            busy.value = false
        }
    }
    // Null until the store's first value arrives, and the dialog below needs it to be non-null.
    val safeProcess = loaded.second
    // Filled by openDialog when a dialog is opened from the card; updateProcess sends it instead
    // of the live revision while a dialog is open.
    val dialogRevision = remember { mutableStateOf(0L) }
    // The card: status, the current action and the buttons that open the dialogs below.
    PCard {
        // The content gets the same state holders as the dialog below, so setting a key or text on
        // the card decides what the dialog shows.
        with(
            CooperativePanelContent(
                safeProcess, state, scope, store, now, context, loadedState, busy, error, dialog, dialogRevision, micro,
                condition, corrected, checked, step, type, date, draftFields, proposalRevision, reminderTime, weeklyTime,
            ),
        ) { invoke() }
    }
    // Both a key and a process are needed; if the process is null the key can stay set, but
    // nothing is drawn.
    if (dialog.value.isNotEmpty() && safeProcess != null) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) dialog.value = "" },
            confirmButton = {
                TextButton(onClick = { dialog.value = "" }, enabled = !busy.value) {
                    Text("Kapat")
                }
            },
            title = {
                Text(
                    when (dialog.value) {
                        "answer" -> "Gelen bilgi"
                        "result" -> "Sonucu kaydet"
                        "plan" -> "Plan ve tarihçe"
                        "share" -> "Paylaşım önizlemesi"
                        "reminders" -> "Yerel hatırlatmalar"
                        else -> "Kooperatif Girişimi"
                    }
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // share true sends the approved text to LocalShare.text, and false puts it on
                    // the clipboard; both go through run, so a failure leaves the dialog open with
                    // run's message.
                    fun export(share: Boolean) {
                        run {
                            // If no summary draft exists, checkNotNull throws
                            // IllegalStateException, which run turns into its failure message.
                            val draft = checkNotNull(shareDraft.value)
                            // The export gets the draft, the possibly edited text in micro, the
                            // live process revision and the current clock time. Its first callback
                            // records the share in the store, and its second delivers the approved
                            // text.
                            CooperativeTransfer.export(
                                draft,
                                micro.value,
                                true,
                                safeProcess.revision,
                                System.currentTimeMillis(),
                                { approved -> store.recordShare(draft, approved) },
                                { approved ->
                                    if (share) {
                                        LocalShare.text(context, approved)
                                    } else {
                                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                            .setPrimaryClip(ClipData.newPlainText("Pusula durum paketi", approved))
                                    }
                                }
                            )
                        }
                    }
                    when (dialog.value) {
                        "answer" -> {
                            // Keys name the process fields that CooperativeFlow.answer receives
                            // through draftFields; the labels are only what the user sees.
                            val fields = listOf(
                                "introducer" to "Tanıştıran: yerel takma ad (isteğe bağlı)",
                                "cooperative" to "Kooperatif adı",
                                "type" to "Türü",
                                "contact" to "Görüşme bağlantısı / kişi ve görevi",
                                "relation" to "Tanıştıranın ilişkisi",
                                "meeting" to "Görüşme yolu / tarih",
                                "size" to "Çalışan / üye sayısı (isteğe bağlı)"
                            )
                            fields.forEach { (key, label) ->
                                val field = draftFields.value[key] ?: KnownField()
                                OutlinedTextField(
                                    value = field.value,
                                    onValueChange = {
                                        draftFields.value += key to KnownField(
                                            it.take(500),
                                            if (it.isBlank()) Knowledge.UNKNOWN else Knowledge.KNOWN
                                        )
                                    },
                                    label = { Text(label) }
                                )
                                // The three buttons set an explicit state with no text, replacing
                                // whatever was typed; KNOWN is reached only by typing.
                                listOf(
                                    Knowledge.UNKNOWN to "Bilinmiyor",
                                    Knowledge.NOT_SHARED to "Paylaşılmadı",
                                    Knowledge.NOT_APPLICABLE to "Uygulanamaz"
                                ).forEach { (knowledge, choice) ->
                                    TextButton(onClick = {
                                        draftFields.value += key to KnownField(knowledge = knowledge)
                                    }) {
                                        Text(if (field.knowledge == knowledge) "✓ $choice" else choice)
                                    }
                                }
                            }
                            Text("Ad ve ilerlenebilir görüşme bağlantısı yeterli; diğer boşluklar ilerlemeyi kilitlemez.")
                            // The draft map is written through CooperativeFlow.answer onto the
                            // process the store passes to the transform, with now as the time.
                            Button(
                                onClick = {
                                    update(safeProcess) { latest ->
                                        CooperativeFlow.answer(latest, draftFields.value, now)
                                    }
                                },
                                enabled = !busy.value
                            ) {
                                Text("Kaydet")
                            }
                        }
                        "proposal" -> {
                            // The proposal dialog takes pasted text and an optional revision
                            // number reported by the user, and compares that number with the
                            // process on screen.
                            Text("Kaynak: elle yapıştırılan öneri. Alev kimliği doğrulanmadı. Metin komut olarak çalıştırılmaz.")
                            OutlinedTextField(
                                value = micro.value,
                                onValueChange = { micro.value = it.take(2000) },
                                label = { Text("Öneriyi gözden geçir ve gerekirse düzenle") }
                            )
                            OutlinedTextField(
                                value = proposalRevision.value,
                                onValueChange = { proposalRevision.value = it.filter(Char::isDigit).take(15) },
                                label = { Text("Bu öneriyi hazırladığını rapor ettiğin süreç revizyonu; emin değilsen boş bırak") }
                            )
                            Text(
                                when (proposalRevision.value.toLongOrNull()) {
                                    null -> "Bağlam sürümü bilinmiyor; gözden geçir."
                                    safeProcess.revision -> "Revizyon eşleşiyor; yine de onay gerekli."
                                    else -> "Bu öneri eski/farklı duruma dayanıyor; gözden geçir."
                                }
                            )
                            OutlinedTextField(
                                value = condition.value,
                                onValueChange = { condition.value = it.take(500) },
                                label = { Text("Belirsiz tamamlanma koşulu") }
                            )
                            // Queuing sets the step back to READY, stores the full text as the
                            // suggestion and up to 500 characters of it as the custom action, and
                            // keeps the reported revision, or null if blank.
                            Button(
                                onClick = {
                                    update(safeProcess) { latest ->
                                        latest.copy(
                                            status = ActionStatus.READY,
                                            lastInteraction = now,
                                            suggestion = micro.value,
                                            suggestionRevision = proposalRevision.value.toLongOrNull(),
                                            customAction = micro.value.take(500),
                                            customCondition = condition.value
                                        )
                                    }
                                },
                                enabled = !busy.value && micro.value.isNotBlank() && condition.value.isNotBlank()
                            ) {
                                Text("Kuyruğa al")
                            }
                            // Skips the store: the dialog closes and the caller gets a Decision
                            // whose title is the first 200 characters, with the reported revision
                            // or the unknown word in the reason.
                            OutlinedButton(onClick = {
                                dialog.value = ""
                                edit(
                                    Editor.Decision(
                                        title = micro.value.take(200),
                                        reason = "Elle yapıştırılmış öneri; kaynak revizyonu " +
                                            proposalRevision.value.ifBlank { "bilinmiyor" }
                                    )
                                )
                            }) {
                                Text("Elle uygula / gözden geç")
                            }
                        }
                        "result" -> {
                            Text("Gerçekleşme: Europe/Istanbul · örnek 2026-10-25T12:30")
                            // The date text is passed to recordResult as typed, with no cap or
                            // parsing here.
                            OutlinedTextField(
                                value = date.value,
                                onValueChange = { date.value = it },
                                label = { Text("Tarih (YYYY-AA-GG)") }
                            )
                            // The steps are laid out as two rows, K01–K03 and K04–K06. Picking a
                            // step clears the "done" confirmation so it must be given again for
                            // that step, and a kind the new step does not offer goes back to a note.
                            listOf(1..3, 4..6).forEach { r ->
                                Row(Modifier) {
                                    // Example: kind done, blank customAction, tap K02: offered is
                                    // false because 2 < 3, so the kind falls back to note. Tapping
                                    // K03 keeps done.
                                    r.forEach { n ->
                                        TextButton(onClick = {
                                            step.value = n
                                            checked.value = false
                                            val offered = when (type.value) {
                                                "done" -> n >= 3 || safeProcess.customAction.isNotBlank()
                                                "no_need" -> n == 4
                                                "wrong_contact" -> n == 2
                                                else -> true
                                            }
                                            if (!offered) type.value = "note"
                                        }) {
                                            Text(if (step.value == n) "✓ K0$n" else "K0$n")
                                        }
                                    }
                                }
                            }
                            // The filter hides done under the same rule as the step buttons, so
                            // done is only listed for steps 3 to 6 or when a custom action is set.
                            listOf(
                                "sent" to "Gönderdim",
                                "spoke" to "Konuştum",
                                "wait" to "Yanıt bekliyorum",
                                "followup" to "Takip yaptım",
                                "note" to "Kısa not / henüz yapmadım",
                                "done" to "Bitme koşulu sağlandı",
                                "skip" to "Bu adımı bırakıyorum"
                            ).filterNot {
                                it.first == "done" &&
                                    step.value < 3 && safeProcess.customAction.isBlank()
                            }.forEach { (kind, label) ->
                                TextButton(onClick = { type.value = kind }) {
                                    Text(if (type.value == kind) "✓ $label" else label)
                                }
                            }
                            // The no_need kind is offered only on step 4 and wrong_contact only on
                            // step 2, matching the fallback rule above.
                            if (step.value == 4) {
                                TextButton(onClick = { type.value = "no_need" }) {
                                    Text(if (type.value == "no_need") "✓ İhtiyaç çıkmadı" else "İhtiyaç çıkmadı")
                                }
                            }
                            if (step.value == 2) {
                                TextButton(onClick = { type.value = "wrong_contact" }) {
                                    Text(if (type.value == "wrong_contact") "✓ Yanlış kişiydi" else "Yanlış kişiydi")
                                }
                            }
                            OutlinedTextField(
                                value = micro.value,
                                onValueChange = { micro.value = it.take(2000) },
                                label = { Text("Kısa sonuç / yazılı kanıt") }
                            )
                            if (step.value == 4) {
                                Text("Somut son iş örneği ve sonraki temas; ihtiyaç çıkmadıysa bunu yaz.")
                            }
                            if (step.value == 5) {
                                Text("Tek iş, muhatap, gözden geçirme tarihi, kapsam dışı işler, veri ve uygunluk inceleme durumu. Bu kayıt hukuki uygunluk onayı değildir.")
                            }
                            if (type.value == "done") {
                                Row(verticalAlignment = Alignment.Top) {
                                    Checkbox(
                                        checked = checked.value,
                                        onCheckedChange = { checked.value = it }
                                    )
                                    Text("Bu adımın ekranda belirtilen bitme koşulunu doğruluyorum.")
                                }
                            }
                            if (corrected.value != null) {
                                Text("Düzeltme aslı kaydı korur; sonraki adımlar yeniden gözden geçirilir.")
                            }
                            // Saving sends step, kind, note, raw date and the corrected id to
                            // recordResult, which also receives the context.
                            Button(
                                onClick = {
                                    run {
                                        store.recordResult(
                                            context,
                                            step.value,
                                            type.value,
                                            micro.value,
                                            date.value,
                                            corrected.value
                                        )
                                        revision.value += 1
                                    }
                                },
                                enabled = !busy.value && (type.value != "done" || checked.value)
                            ) {
                                Text("Yerelde kaydet")
                            }
                        }
                        "shares" -> {
                            // Snapshots are listed in reverse list order, so the last one appended
                            // comes first.
                            if (safeProcess.snapshots.isEmpty()) {
                                Text("Henüz paylaşım onayı yok.")
                            }
                            safeProcess.snapshots.asReversed().forEach { snapshot ->
                                Text("${snapshot.id} · ${snapshot.state}\n${snapshot.content}")
                                HorizontalDivider()
                            }
                        }
                        "snooze" -> {
                            // The field may be prefilled by the blocked dialog with tomorrow's
                            // time; store.snooze receives the raw text together with now.
                            OutlinedTextField(date.value, { date.value = it }, label = { Text("YYYY-AA-GG, en fazla 5 gün") })
                            Button(onClick = {
                                run {
                                    store.snooze(context, date.value, now)
                                    revision.value += 1
                                }
                            }) {
                                Text("Ertele")
                            }
                        }
                        "weekly" -> {
                            Text("Bu hafta dış dünyada ne değişti?\nGerçek engel ne?\nGelecek küçük temas / deneme hangisi? Yanıtlamak zorunlu değil.")
                            OutlinedTextField(micro.value, { micro.value = it.take(2000) }, label = { Text("Değişim ve engel") })
                            Button(onClick = {
                                update(safeProcess) {
                                    // The weekly answer is saved as a review result on the current
                                    // step, with a fresh random id and now as both timestamps.
                                    CooperativeFlow.record(
                                        it,
                                        CooperativeResult(UUID.randomUUID().toString(), it.step, "review", micro.value, now, now)
                                    )
                                }
                            }) {
                                Text("Kaydet")
                            }
                            OutlinedButton({
                                // The summary is built from the process on screen with a new id
                                // and the clock time, stored as the share draft, and its content
                                // is copied into the share text before the share dialog opens.
                                shareDraft.value = CooperativeFlow.summary(
                                    safeProcess,
                                    UUID.randomUUID().toString(),
                                    System.currentTimeMillis()
                                )
                                micro.value = shareDraft.value!!.content
                                dialog.value = "share"
                            }) { Text("Talebini/mesajını aç") }
                        }
                        "blocked" -> {
                            // Each pair is a label and a target. wait, snooze and pause run
                            // actions, and any other target is text that goes into the micro
                            // dialog.
                            listOf(
                                "Başlamak zor geliyor" to "Yalnız hazır mesajı açıp hitabı düzenle.",
                                "Ne yazacağımı bilmiyorum" to "Merhaba, beni kooperatif tarafında biriyle tanıştırabileceğinizden söz etmiştiniz. Görüşmeye doğru hazırlanabilmem için kooperatifin adını ve türünü, tanıştıracağınız kişinin adını ve görevini öğrenebilir miyim? Bir de kendisiyle nasıl bir tanışıklığınız var; görüşmeyi nasıl ayarlamak uygun olur?",
                                "Bilgi eksik" to "İlerlemeyi engelleyen tek bilgiyi sor.",
                                "Karşı taraftan bekliyorum" to "wait",
                                "Zamanım yok" to "snooze",
                                "Artık doğru adım değil" to "pause"
                            ).forEach { (label, target) ->
                                TextButton(onClick = {
                                    when (target) {
                                        "snooze" -> { dialog.value = "snooze"; date.value = dateText(now + 86_400_000L) }
                                        "wait" -> update(safeProcess) {
                                            CooperativeFlow.record(
                                                it,
                                                CooperativeResult(UUID.randomUUID().toString(), it.step, "wait", "", now, now)
                                            )
                                        }
                                        "pause" -> update(safeProcess) { it.copy(paused = true, lastInteraction = now) }
                                        else -> { micro.value = target
                                            // Opens the micro dialog with the target text as the
                                            // step and a fixed completion condition, so both
                                            // required fields are already filled.
                                            condition.value = "Bu küçük adımın sonucunu kaydettim."
                                            dialog.value = "micro" }
                                    }
                                }) {
                                    Text(label)
                                }
                            }
                            OutlinedTextField(micro.value, { micro.value = it.take(2000) }, label = { Text("Takıldığın nokta") })
                            // Records the typed text as a blocked result on the current step, with
                            // a random id and now as both timestamps.
                            Button(onClick = {
                                update(safeProcess) {
                                    CooperativeFlow.record(
                                        it,
                                        CooperativeResult(UUID.randomUUID().toString(), it.step, "blocked", micro.value, now, now)
                                    )
                                }
                            }) {
                                Text("Engeli kaydet")
                            }
                        }
                        "plan" -> {
                            // The first title is skipped and the rest are numbered from one, so
                            // titles[1] is shown as K01 and titles[6] as K06.
                            CooperativeFlow.titles.drop(1).forEachIndexed { i, title ->
                                Text("K0${i + 1}: $title")
                            }
                            Text("Sonraki aşamalar şablondur; tamamlanmış iş veya otomatik araştırma değildir.")
                            // At most 30 results are shown, the last appended first; a corrected
                            // record is marked after its note.
                            safeProcess.results.asReversed().take(30).forEach { r ->
                                Text("K0${r.step} · ${dateText(r.occurredAt)} · ${r.kind}\n${r.note}${if (r.corrects != null) " (düzeltme)" else ""}")
                                // A known field shows its value, and any other field shows the
                                // knowledge enum's name.
                                r.fieldSnapshot?.forEach { (k, v) -> Text("$k: ${if (v.knowledge == Knowledge.KNOWN) v.value else v.knowledge.name}") }
                                // Switches to the result dialog with the record's step, note and
                                // date, kind set to note and its id as the corrected target, so
                                // saving files a correction for that record.
                                TextButton(onClick = {
                                    dialog.value = "result"; corrected.value = r.id; step.value = r.step
                                    type.value = "note"; micro.value = r.note
                                    date.value = dateText(r.occurredAt)
                                }) { Text("Bu kaydı düzelt") }
                            }
                            // Shown only while the process needs review; confirming clears the
                            // flag and sets the step back to READY.
                            if (safeProcess.reviewRequired) TextButton(onClick = {
                                update(safeProcess) {
                                    it.copy(status = ActionStatus.READY, reviewRequired = false, lastInteraction = now)
                                }
                            }) { Text("Kaydı gözden geçirdim") }
                            // The draft starts as a copy of the process's current fields, so the
                            // answer dialog edits what is already saved.
                            TextButton(onClick = { dialog.value = "answer"; draftFields.value = safeProcess.fields }) { Text("Bilgileri düzenle") }
                            TextButton(onClick = {
                                update(safeProcess) { it.copy(paused = true, lastInteraction = now) }
                            }) { Text("Süreci duraklat") }
                            TextButton(onClick = { dialog.value = "shares" }) { Text("Paylaşım önizlemeleri") }
                            TextButton(onClick = { dialog.value = "clear" }) { Text("Yerel veriyi temizle") }
                        }
                        "clear" -> {
                            Text("Bu projeye ait yerel süreç, notlar ve paylaşım onayları silinecek. Mevcut proje adı, alışkanlıklar ve diğer kayıtlar korunur. Başka yere paylaştığın kopyalar silinmez.")
                            // The reminders are cleared only after store.clear returns; if it
                            // throws, the reminders stay and run shows its failure text.
                            Button(onClick = { run { store.clear(); CooperativeReminders.clear(context) } }, enabled = !busy.value) { Text("Sil ve temiz başlat") }
                        }
                        "micro" -> {
                            // Both inputs are capped at 500 characters, and saving replaces the
                            // current step's custom action and condition instead of adding a step.
                            OutlinedTextField(micro.value, { micro.value = it.take(500) }, label = { Text("Küçük adım") })
                            OutlinedTextField(condition.value, { condition.value = it.take(500) }, label = { Text("Bitme koşulu") })
                            Text("Yeni görev çoğaltılmaz; mevcut adımın eylemi değişir.")
                            Button(
                                onClick = {
                                    update(safeProcess) {
                                        it.copy(
                                            status = ActionStatus.READY,
                                            lastInteraction = now,
                                            customAction = micro.value,
                                            customCondition = condition.value
                                        )
                                    }
                                },
                                enabled = !busy.value && micro.value.isNotBlank() && condition.value.isNotBlank()
                            ) {
                                Text("Adımı değiştir")
                            }
                        }
                        "share" -> {
                            Text("Yalnız aşağıdaki içerik aktarılır. Serbest metni sen kontrol et; takma adlar da tamamen anonim değildir. Gönderilen kopya yerel silmeyle geri alınamaz.")
                            // The share text allows up to 6000 characters, more than the other
                            // dialogs' caps, because it holds a whole summary.
                            OutlinedTextField(micro.value, { micro.value = it.take(6000) }, label = { Text("Gönderilecek içerik") })
                            Text("Açık onayla kopyalama/paylaşma; alıcının okuduğu anlamına gelmez.")
                            Button(
                                onClick = { export(false) },
                                enabled = !busy.value && micro.value.isNotBlank()
                            ) { Text("Panoya kopyala") }
                            OutlinedButton(
                                onClick = { export(true) },
                                enabled = !busy.value && micro.value.isNotBlank()
                            ) { Text("Paylaş") }
                        }
                        "message" -> {
                            // The message is copied or shared directly, with no store write, busy
                            // flag or error handling.
                            OutlinedTextField(micro.value, { micro.value = it.take(2000) }, label = { Text("Önizlenen mesaj") })
                            Text("Alıcıyı sen seçip gönderirsin. Kopyalama veya paylaşım görevi tamamlamaz.")
                            Button(onClick = {
                                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                    .setPrimaryClip(ClipData.newPlainText("Tanıştırma mesajı", micro.value))
                            }) { Text("Panoya kopyala") }
                            OutlinedButton(onClick = { LocalShare.text(context, micro.value) }) { Text("Seçerek paylaş") }
                        }
                        "reminders" -> {
                            Text("Hafta içi günlük ve pazar haftalık kontrol. Sessiz saatler 21:00–09:00. Android geciktirebilir; izin reddinde uygulama içi kart çalışır.")
                            // Checked on each recomposition, so the warning disappears once the
                            // permission is granted and the dialog redraws.
                            if (!ReminderScheduler.notificationsAllowed(context)) {
                                Text("Android bildirim izni şu anda kapalı.")
                                TextButton(onClick = requestNotifications) { Text("Android bildirim iznini iste") }
                            }
                            OutlinedTextField(reminderTime.value, { reminderTime.value = it }, label = { Text("Günlük saat") })
                            OutlinedTextField(weeklyTime.value, { weeklyTime.value = it }, label = { Text("Haftalık engel kontrolü") })
                            Button(onClick = {
                                run {
                                    // The typed time texts go to the store unparsed along with
                                    // now; a failure shows run's message.
                                    store.setReminders(reminderTime.value, weeklyTime.value, now)
                                    revision.value += 1
                                }
                            }) { Text("Hatırlatmaları kur") }
                            // Turning reminders off only clears the process flag through update.
                            OutlinedButton(onClick = {
                                update(safeProcess) { it.copy(reminders = false, lastInteraction = now) }
                            }) {
                                Text("Hatırlatmaları kapat")
                            }
                            // Unlike the other writes here, the extra request is stamped with the
                            // system clock rather than now.
                            OutlinedButton(onClick = {
                                update(safeProcess) { CooperativeFlow.requestExtra(it, System.currentTimeMillis()) }
                            }) {
                                Text("Ek hatırlatma iste")
                            }
                        }
                    }
                    // Shown under whichever dialog is open, so a message from a failed write stays
                    // visible until the next write clears it.
                    if (error.value.isNotBlank()) {
                        Text(error.value, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        )
    }
}

// Runs one action at a time: ignored while busy, closes the dialog on success
// and shows the failure message otherwise.
internal fun CoroutineScope.runGuarded(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    dialog: MutableState<String>,
    block: suspend () -> Unit
) {
    // The check and the flag set both happen before launch, so a second call made before the
    // coroutine starts still sees busy and returns.
    if (busy.value) {
        return
    }
    busy.value = true
    error.value = ""
    launch {
        try {
            block()
            dialog.value = ""
        } catch (exception: Exception) {
            // Cancellation is rethrown so the scope's cancellation goes on; only other exceptions
            // are shown, falling back to the fixed text when the message is null.
            if (exception is CancellationException) throw exception
            error.value = exception.message
                ?: "İşlem kaydedilemedi; tekrar dene."
        } finally {
            // Runs on success, failure and cancellation alike, so the flag never stays set after
            // the block ends.
            busy.value = false
        }
    }
}

/**
 * Does nothing while the process is null. The store write and the reminder clear run as one
 * runGuarded block, so a call made while busy is dropped.
 */
internal fun CoroutineScope.updateProcess(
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
        // Runs only after a successful update; if update throws, the reminders are left as they
        // were.
        CooperativeReminders.clear(context)
    }
}

/**
 * Opening a dialog records the revision to write against, using 0 when there is no process, and
 * clears the text, condition, correction target and confirmation. Step, kind and date keep their
 * old values.
 */
internal fun openDialog(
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
    dialogRevision.value = processData?.revision ?: 0L
    dialog.value = name
    error.value = ""
    text.value = ""
    condition.value = ""
    corrects.value = null
    completionChecked.value = false
}

/**
 * Parses ISO local date-time text and reads it in CooperativeFlow.zone. Text without a time part,
 * such as a plain date, throws DateTimeParseException, and a local time that does not exist or
 * occurs twice in that zone is resolved by ZonedDateTime's rules.
 */
internal fun parsePusulaDate(value: String): Long {
    val local = LocalDateTime.parse(value)
    return local.atZone(CooperativeFlow.zone)
        .toInstant()
        .toEpochMilli()
}

/**
 * Seconds and nanos are zeroed, so LocalDateTime.toString prints only hours and minutes;
 * 12:30:45.5 becomes the same date with T12:30, which parsePusulaDate reads back.
 */
internal fun pusulaDate(value: Long): String {
    val local = Instant.ofEpochMilli(value)
        .atZone(CooperativeFlow.zone)
        .toLocalDateTime()
        .withSecond(0)
        .withNano(0)
    return local.toString()
}

internal fun statusLabel(value: ActionStatus): String {
    // The when is exhaustive over ActionStatus, so adding a status without a label here fails to
    // compile.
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
