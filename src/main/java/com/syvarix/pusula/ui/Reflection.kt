/*
 * Two Compose screens: a modal form that adds optional free-text reflection to one behavior event,
 * and a card that controls local diagnostics and shows a copyable summary. Both hold only
 * transient UI state and pass every change to the caller through dispatch as a UiCommand. The form
 * keeps drafts per event until confirmed. The panel's visible text is a snapshot taken from the
 * summary or details lambdas when a button is pressed.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.syvarix.pusula.domain.BehaviorEvent
import com.syvarix.pusula.domain.EventKind

/**
 * Nothing is sent until the modal's confirm lambda runs, which dispatches one Reflect command
 * carrying all four fields and then calls close; closing without it drops the drafts.
 */
@Composable
internal fun ReflectionForm(event: BehaviorEvent, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    // Keying on event.id reseeds the drafts from whichever event is opened, while edits to the
    // same event survive recomposition and configuration changes.
    val note = rememberSaveable(event.id) { mutableStateOf(event.note) }
    val revisit = rememberSaveable(event.id) { mutableStateOf(event.revisit) }
    val costNote = rememberSaveable(event.id) { mutableStateOf(event.costNote) }
    val alternativeNote = rememberSaveable(event.id) { mutableStateOf(event.alternativeNote) }
    // This flag changes only the title and labels; the same four fields are sent for either kind.
    val avoidance = event.kind == EventKind.BAD_AVOIDANCE
    Modal(
        if (avoidance) "Bu kez yapmadım" else "Bu olay üzerine",
        close,
        { dispatch(UiCommand.Reflect(event.id, note.value, revisit.value, costNote.value, alternativeNote.value)); close() }
    ) {
        Text("Hepsi isteğe bağlı. Sonucu ve olay saatini değiştirmez.", color = muted)
        // Each input keeps only its first 2000 characters on every edit, so pasting 2500
        // characters stores 2000.
        OutlinedTextField(
            note.value,
            { note.value = it.take(2000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (avoidance) "Bu kez ne deneyeceğin" else "Gözlemin") })
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Checkbox(revisit.value, { revisit.value = it })
            Text(
                "Bugün tekrar bak",
                modifier = Modifier.weight(1f)
            )
        }
        OutlinedTextField(
            costNote.value,
            { costNote.value = it.take(2000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (avoidance) "Kaçınmanın kısa maliyeti" else "Bedeli sen yazarsın") })
        OutlinedTextField(
            alternativeNote.value,
            { alternativeNote.value = it.take(2000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (avoidance) "1-10 dakikalık küçük adım" else "Farklı yapars(a)") })
        Text("Bunlar senin değerlendirmen; ölçülmüş sonuç veya başarı puanı değildir.", color = muted)
    }
}

@Composable
internal fun DiagnosticPanel(
    sync: SyncUiState,
    summary: () -> String,
    dispatch: (UiCommand) -> Unit,
    details: () -> String = summary
) {
    // Plain remember, so the visibility flag and snapshot are lost on configuration change.
    val showSummary = remember { mutableStateOf(false) }
    val shownSummary = remember { mutableStateOf("") }
    PCard {
        Text("Mahremiyete saygılı tanılama", style = MaterialTheme.typography.titleMedium)
        Text(
            "Kullanım, sistem ve crash kayıtları ayrı tutulur. Teknik katmanlar yalnız işlem türü, zaman, süre aralığı, sürüm, sayısal öğe/işlem kimliği ve güvenli hata izini içerir. İsimler, notlar ve açıklamalar teknik loglara girmez. Sayısal kimlik eşleştirmesi şifreli çekirdekte mevcut kayıtlara bağlanır. Tüm katmanlar telefonda şifreli saklanır; otomatik gönderilmez.",
            color = muted)
        Text(
            "Kullanım: 14 gün / 4000 olay. Sistem: 14 gün / 1000 olay. Crash: 30 gün / 32 rapor. Teknik dosya: en fazla 4 MiB. Kapatmak veya silmek tüm log katmanlarını temizler; asıl kayıtlarını korur.",
            color = muted)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Switch(
                sync.diagnosticsEnabled,
                { dispatch(UiCommand.SetDiagnostics(it)); showSummary.value = false })
            Text(if (sync.diagnosticsEnabled) "Yerel tanılama açık" else "Yerel tanılama kapalı")
        }
        TextButton({
            // Recomputed on every press, including the one that hides it, so reopening never shows
            // a stale snapshot.
            shownSummary.value = summary()
            showSummary.value = !showSummary.value
        }) { Text(if (showSummary.value) "Özeti gizle" else "Hata bildirimi için özet hazırla") }
        // Unlike the toggle above, this always leaves the text visible; with the default details
        // both buttons show the same summary.
        TextButton({ shownSummary.value = details(); showSummary.value = true }) { Text("Tanı raporunu hazırla") }
        if (showSummary.value) {
            // Display is capped at 40 lines, though shownSummary keeps the full string.
            SelectionContainer { Text(shownSummary.value, style = TextStyle(fontFamily = FontFamily.Monospace), maxLines = 40) }
            Text("Hata bildirimi hazırlarken bu özet forma eklenir; göndermeden önce silebilirsin.", color = muted)
        }
        // Hidden after clearing for the same reason as after toggling.
        TextButton({ dispatch(UiCommand.ClearDiagnostics); showSummary.value = false }) { Text("Tanılama kayıtlarını sil") }
    }
}
