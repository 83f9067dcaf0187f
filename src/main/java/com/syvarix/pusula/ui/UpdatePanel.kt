/*
 * Renders the app-update card from a caller-supplied UpdateUiState and forwards button presses to
 * the check, download and install callbacks. It holds no state of its own, so the caller must
 * advance the stage after each callback. The card shows a status line per stage, and a progress
 * bar with a percentage while downloading. It also shows any error text, and only the action
 * button that fits the current stage.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

import com.syvarix.pusula.updates.UpdateStage
import com.syvarix.pusula.updates.UpdateUiState

@Composable
fun UpdatePanel(
    state: UpdateUiState,
    check: () -> Unit,
    download: () -> Unit,
    install: () -> Unit
) {
    // Keyed on Unit, this runs once per entry into composition, not on later state changes, so the
    // automatic check sees only the state present when the panel first appears.
    LaunchedEffect(Unit) { if (state.stage == UpdateStage.IDLE && state.error == null) check() }
    SectionTitle("Uygulama güncellemesi")
    PCard(accent = sage) {
        Text("Pusula ${state.installedVersion}", style = MaterialTheme.typography.titleMedium)
        Text(
            when (state.stage) {
                UpdateStage.IDLE -> "Yeni sürümü buradan kontrol edip indirebilirsin."
                UpdateStage.CHECKING -> "Yeni sürüm kontrol ediliyor…"
                UpdateStage.CURRENT -> "Güncel sürümü kullanıyorsun."
                UpdateStage.AVAILABLE -> "Pusula ${state.release?.version} hazır."
                UpdateStage.DOWNLOADING -> "Pusula ${state.release?.version} indiriliyor…"
                UpdateStage.READY -> "Pusula ${state.release?.version} indirildi; kuruluma hazır."
            }, color = muted
        )
        if (state.stage == UpdateStage.DOWNLOADING) {
            // With no release the size falls back to 1, so the division has a denominator; for 512
            // of 2048 bytes the bar shows 0.25.
            val total = state.release?.sizeBytes ?: 1L
            LinearProgressIndicator(
                progress = { (state.downloadedBytes.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(), color = sage
            )
            // Long arithmetic truncates the percentage, so 1023 of 2048 bytes gives 102300 / 2048
            // = 49.
            Text("${state.downloadedBytes * 100 / total}%", color = muted)
        }
        state.error?.let { Text(it, color = coral) }
        if (state.stage == UpdateStage.AVAILABLE) Button(download) { Text("Güncellemeyi indir") }
        if (state.stage == UpdateStage.READY) Button(install) { Text("Güncellemeyi kur") }
        // Disabled during a check or download; in every other stage, including READY, pressing it
        // calls check again.
        OutlinedButton(
            check, enabled = state.stage !in listOf(UpdateStage.CHECKING, UpdateStage.DOWNLOADING)
        ) { Text("Güncellemeleri denetle") }
        Text(
            "İndirme bitince Android kurulum ekranı açılır. İlk kullanımda Pusula için kurulum izni istenir. Güncelleme mevcut kayıtlarını korur.",
            color = muted, style = MaterialTheme.typography.bodyMedium
        )
    }
}
