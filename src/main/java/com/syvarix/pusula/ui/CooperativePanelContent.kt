/*
 * Renders the cooperative-process panel in three states: a loading line, start buttons when there
 * is no process, and otherwise the current step, its status, dates and actions. All editable UI
 * state lives in MutableState objects owned by the caller. Most buttons call openDialog with a
 * dialog key, then pre-fill fields such as text, date, step, kind, fields or reminder times for
 * that dialog. Writes that start or change a process go through scope.runGuarded or
 * scope.updateProcess, which are handed busy, error and dialog. The start buttons are disabled
 * while busy is true.
 */
package com.syvarix.pusula.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.cooperative.CooperativeStore
import com.syvarix.pusula.domain.ActionStatus
import com.syvarix.pusula.domain.CooperativeFlow
import com.syvarix.pusula.domain.CooperativeProcess
import com.syvarix.pusula.domain.Knowledge
import com.syvarix.pusula.domain.KnownField
import com.syvarix.pusula.domain.PusulaState
import kotlinx.coroutines.CoroutineScope

/**
 * process and now are plain values captured at construction, so the panel shows them as they were
 * when it was built. Every other input is shared State that the caller also reads.
 */
internal class CooperativePanelContent(
    private val process: CooperativeProcess?,
    private val state: PusulaState,
    private val scope: CoroutineScope,
    private val store: CooperativeStore,
    private val now: Long,
    private val context: Context,
    private val loaded: State<Pair<Boolean, CooperativeProcess?>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val dialog: MutableState<String>,
    private val dialogRevision: MutableState<Long>,
    private val text: MutableState<String>,
    private val condition: MutableState<String>,
    private val corrects: MutableState<String?>,
    private val completionChecked: MutableState<Boolean>,
    private val step: MutableState<Int>,
    private val kind: MutableState<String>,
    private val date: MutableState<String>,
    private val fields: MutableState<Map<String, KnownField>>,
    private val sourceRevision: MutableState<String>,
    private val reminderTime: MutableState<String>,
    private val weeklyTime: MutableState<String>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so code inside a Column can render the
     * panel by calling the instance like a function.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("Kooperatif Girişimi", style = MaterialTheme.typography.titleLarge)
        // Only the first component of loaded gates rendering. Which branch follows is then decided
        // by the process parameter, not by loaded.value.second.
        if (!loaded.value.first) Text("Yerel proje yükleniyor…")
        else if (process == null) {
            Text("İlk bağlantıyı netleştir. Başlatmak veri paylaşmaz veya bildirim açmaz.")
            // Matching ignores case, so a project named "Yeni Kooperatif" is offered as its own
            // start button.
            val candidates = state.projects.filter { it.name.contains("kooperatif", true) }
            candidates.forEach { item ->
                OutlinedButton(onClick = { scope.runGuarded(busy, error, dialog) { store.start(item.id, now) } }, enabled = !busy.value) { Text(item.name) }
            }
            // Fallback when no project name matches: it starts the first project. If there are no
            // projects at all, error(...) raises inside the guarded block, so store.start is never
            // reached.
            if (candidates.isEmpty()) Button(
                    onClick = { scope.runGuarded(busy, error, dialog) { store.start(state.projects.firstOrNull()?.id ?: error("Önce bir proje ekle."), now) } },
                    enabled = !busy.value,
                ) {
                    Text(
                        "Kooperatif sürecini başlat",
                    )
                }
        } else {
            // The step is appended to "K0", so step 2 gives a header like "K02 · <status label>",
            // plus " · Duraklatıldı" when paused.
            Text("K0" + process.step + " · " + statusLabel(process.status) + if (process.paused) " · Duraklatıldı" else "")
            // The first matching case wins: custom action, then waiting before the check date,
            // then a missing cooperative name, then a missing contact, and finally the flow title.
            // A field counts as missing when it is absent (null) or not KNOWN, and only one
            // missing item is asked about at a time.
            val current = if (process.customAction.isNotBlank()) process.customAction
            else if (process.status == ActionStatus.WAITING_EXTERNAL && process.checkAt > now) "Yanıtı bekle; kontrol tarihine kadar yeni takip gerekmez."
            else if (process.step == 2 && process.status == ActionStatus.READY && process.fields["cooperative"]?.knowledge != Knowledge.KNOWN) "Eksik tek bilgiyi sor: kooperatifin adı nedir?"
            else if (process.step == 2 && process.status == ActionStatus.READY && process.fields["contact"]?.knowledge != Knowledge.KNOWN) "Eksik tek bilgiyi sor: görüşmeyi hangi bağlantıyla ayarlayabilirsin?" else CooperativeFlow.title(process)
            Text("Şimdi: $current", style = MaterialTheme.typography.titleMedium)
            Text("Bitti sayılır: ${CooperativeFlow.condition(process)}")
            if (process.step == 1) Text("Önerilen efor: 2 dakika; ölçülmüş süre değildir.")
            // A zero value means no check date is set; the same rule applies to extraAt.
            if (process.checkAt > 0) Text("Kontrol: ${pusulaDate(process.checkAt)} · iş günü hesabı yalnız hafta sonunu dışlar.")
            if (process.snoozedUntil > now) Text("Ertelendi: ${pusulaDate(process.snoozedUntil)}")
            if (process.extraAt > 0) Text("İstenen ek hatırlatma: ${pusulaDate(process.extraAt)} (Android geciktirebilir)")
            if (process.followups >= 2) Text("İki takip kaydedildi. Alternatif bir tanıştırıcıyı değerlendirebilirsin.")
            // This is the counterpart of the waiting case above: it applies once the check date
            // has passed and the status is still WAITING_EXTERNAL.
            if (process.status == ActionStatus.WAITING_EXTERNAL && process.checkAt <= now) {
                Text("Yanıt gelmedi mi, yoksa henüz kaydetmedin mi?")
            }
            if (process.reviewRequired) Text("Sonuç düzeltildi. Sonraki adımları plan içinde yeniden gözden geçir.")
            // While paused, all step actions are hidden. The only action left is resume, which
            // clears paused and stamps lastInteraction with now through updateProcess.
            if (!process.paused) {
                // The template is assigned after openDialog, which is handed the same text state,
                // so the template is the value left for the message dialog.
                if (process.step == 1) OutlinedButton(onClick = {
                    openDialog(process, dialogRevision,dialog,error,text,condition,corrects,completionChecked,"message"); text.value = "Merhaba, beni kooperatif tarafında biriyle tanıştırabileceğinizden söz etmiştiniz. Görüşmeye doğru hazırlanabilmem için kooperatifin adını ve türünü, tanıştıracağınız kişinin adını ve görevini öğrenebilir miyim? Bir de kendisiyle nasıl bir tanışıklığınız var; görüşmeyi nasıl ayarlamak uygun olur?"
                }) { Text("Mesajı kopyala") }
                // Pre-fills the result dialog: step 1 defaults to kind "sent" and later steps to
                // "note", and the date is today.
                Button(onClick = {
                        openDialog(process, dialogRevision, dialog, error, text, condition, corrects, completionChecked, "result")
                        step.value = process.step
                        kind.value = if (process.step == 1) "sent" else "note"
                        date.value = pusulaDate(now)
                    }, enabled = !busy.value) { Text("Sonucu kaydet") }
                // Copies the process's current field map into the editable state, so the answer
                // dialog starts from what is already known.
                if (process.step == 2) OutlinedButton(onClick = { openDialog(process, dialogRevision,dialog,error,text,condition,corrects,completionChecked,"answer"); fields.value = process.fields }) { Text("Eksik bilgiyi kaydet") }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { openDialog(process, dialogRevision,dialog,error,text,condition,corrects,completionChecked,"blocked") }) { Text("Engel") }
                    // The snooze date is 86,400,000 ms (24 hours) after now, formatted by
                    // pusulaDate.
                    TextButton(onClick = {
                            openDialog(process, dialogRevision, dialog, error, text, condition, corrects, completionChecked, "snooze")
                            // Suggest one day later
                            date.value = pusulaDate(now + 86400000L)
                        }) { Text("Ertele") }
                    TextButton(onClick = { openDialog(process, dialogRevision,dialog,error,text,condition,corrects,completionChecked,"plan") }) { Text("Plan önerisi") }
                }
            } else TextButton(onClick = { scope.updateProcess(process, dialog, dialogRevision, store, context, busy, error) { it.copy(paused = false, lastInteraction = now) } }) { Text("Devam et · yeni kontrol tarihi ayarla") }
            // The weekly review, proposal and reminder actions stay available whether or not the
            // process is paused.
            TextButton(onClick = { openDialog(process, dialogRevision,dialog,error,text,condition,corrects,completionChecked,"weekly") }) { Text("Haftalık değerlendirme") }
            // sourceRevision is reset to an empty string each time the proposal dialog opens.
            TextButton(onClick = { openDialog(process, dialogRevision,dialog,error,text,condition,corrects,completionChecked,"proposal"); sourceRevision.value =""
            }) { Text("Belge önerisi üret") }
            // The stored values are minutes since midnight, turned into HH:MM; for example, 545
            // gives 545/60 = 9 and 545%60 = 5, so "09:05".
            TextButton(onClick = {
                    openDialog(process, dialogRevision, dialog, error, text, condition, corrects, completionChecked, "reminders")
                    reminderTime.value = "%02d:%02d".format(process.reminderMinute / 60, process.reminderMinute % 60)
                    weeklyTime.value = "%02d:%02d".format(process.weeklyMinute / 60, process.weeklyMinute % 60)
                }) { Text("Yerel hatırlatıcılar") }
            // Only the state of the most recent snapshot is shown.
            if (process.snapshots.isNotEmpty()) Text("Son paylaşım: ${process.snapshots.last().state}. Alıcının gördüğü doğrulanmadı.", style = MaterialTheme.typography.bodySmall)
            Text("Bağlantı: Elle paylaşım. Bu sohbetle otomatik bağ doğrulanmadı.", style = MaterialTheme.typography.bodySmall)
        }
        // This sits outside every branch, so an error also shows while the project is loading and
        // on the start screen.
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}
