/*
 * Renders the data-collection section: one card per CollectionSource with its title, description,
 * permission or run status and start/stop buttons, then a summary card with stored sample counts
 * and refresh, export and delete controls. The panel keeps no collection data of its own and only
 * reads CollectionUiState. Every user intent leaves through the act callback as a
 * CollectionAction. Its one local state is the confirmClear flag, which means Clear is sent only
 * after the user confirms in a dialog.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.syvarix.pusula.collection.CollectionSource
import com.syvarix.pusula.collection.CollectionUiState

@Composable
internal fun CollectionPanel(state: CollectionUiState, act: (CollectionAction) -> Unit) {
    // Remembered across recompositions but not stored in CollectionUiState, so an open dialog is
    // lost if this composable leaves composition. Only the delete button sets it to true, and
    // every dialog exit resets it.
    var confirmClear by remember { mutableStateOf(false) }
    SectionTitle("Veri toplamaya başla")
    Text(
        "Kaynakları aç, Android izinlerini ver. Veriler yalnız telefonunda birikir; " +
            "değerlendirme ve sunucuya otomatik aktarım yok.",
        color = muted,
    )
    // Builds a card for every enum entry in declaration order, whether or not the source is
    // enabled. The three `when` expressions below must cover every CollectionSource, so a new
    // entry needs a branch in each.
    CollectionSource.entries.forEach { source ->
        val enabled = source in state.enabled
        PCard {
            Text(
                when (source) {
                    CollectionSource.USAGE -> "Uygulama ve ekran kullanımı"
                    CollectionSource.LOCATION -> "Konum"
                    CollectionSource.HEALTH -> "Sağlık kayıtları"
                    CollectionSource.DEVICE -> "Pil ve şarj"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                when (source) {
                    CollectionSource.USAGE ->
                        "Uygulama paket adı, öne gelme/arkaya geçme, ekran ve kilit olayları. " +
                            "Ekran görüntüsü ve içerik okunmaz."
                    CollectionSource.LOCATION ->
                        "Enlem, boylam, doğruluk, varsa hız/yükseklik. Yaklaşık 5 dakika / " +
                            "50 metre isteği; Android ve GPS'e göre örnekler değişebilir."
                    CollectionSource.HEALTH ->
                        "Health Connect'ten adım, uyku, nabız, egzersiz, mesafe ve enerji " +
                            "kayıtları. Kaynak uygulamaların veri sağlaması gerekir."
                    CollectionSource.DEVICE ->
                        "Pil yüzdesi ve şarj durumu; yaklaşık 15 dakikalık arka plan kontrolünde."
                },
                color = muted,
            )
            // The colour depends only on whether the source is enabled, not on permission. An
            // enabled source that has lost its permission still shows its missing-permission text
            // in sage.
            Text(
                when (source) {
                    CollectionSource.USAGE ->
                        if (state.usageAllowed) "Kullanım erişimi var"
                        else "Android kullanım erişimi gerekiyor"
                    // Permission is checked before the running flag, so a missing permission is
                    // reported even when locationRunning is true.
                    CollectionSource.LOCATION ->
                        when {
                            !state.locationAllowed -> "Konum izni gerekiyor"
                            state.locationRunning -> "Konum servisi çalışıyor"
                            else -> "İzin var; servis durmuş veya henüz başlatılmadı"
                        }
                    // If Health Connect is unavailable, both the count and the
                    // background-permission text are hidden. Otherwise the count is shown against
                    // a fixed 6; for example, 4 renders as "4/6 veri izni · " followed by the
                    // background text.
                    CollectionSource.HEALTH ->
                        if (!state.healthAvailable) "Health Connect bulunamadı veya güncellenmeli"
                        else "${state.healthPermissionCount}/6 veri izni · " +
                            if (state.healthBackgroundAllowed) "arka plan izni var"
                            else "sağlık verisi uygulama açıkken okunur"
                    CollectionSource.DEVICE -> "Ek izin gerekmiyor"
                },
                color = if (enabled) sage else muted,
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Start is also sent for a source that is already enabled, where the label reads
                // "Yeniden aç". The action handler must accept a Start for a running source.
                Button(onClick = { act(CollectionAction.Start(source)) }) {
                    Text(if (enabled) "Yeniden aç" else "Aç")
                }
                // Stop is offered only for enabled sources.
                if (enabled)
                    TextButton(onClick = { act(CollectionAction.Stop(source)) }) {
                        Text("Durdur")
                    }
            }
        }
    }
    PCard {
        Text("Toplanan kayıtlar", style = MaterialTheme.typography.titleMedium)
        // Sums every entry in state.counts, so an empty list gives 0. For example, counts of 120
        // and 30 give "150 örnek". The 90-day and 200,000 limits that follow are fixed text, not
        // computed here.
        val total = state.counts.sumOf { it.count }
        Text(
            "$total örnek · 90 gün / 200.000 kayıt sınırı",
            color = muted,
        )
        // Shows one line per entry in list order. Any kind string that collectionKindLabel does
        // not know is labelled "Diğer".
        state.counts.forEach { count ->
            Text("${collectionKindLabel(count.kind)}: ${count.count}", color = muted)
        }
        // Shown only when the status is not blank.
        if (state.status.isNotBlank()) Text(state.status, color = muted)
        Text(
            "Konum, bildirimden de durdurulur. Telefon yeniden başlatılırsa Pusula'yı " +
                "açınca seçili konum servisi yeniden başlar. Pil kısıtları ve izinler " +
                "veri boşlukları yaratabilir.",
            color = muted,
        )
        // Refresh and Export only dispatch actions; the panel waits for any result to arrive
        // through a new state.
        OutlinedButton(onClick = { act(CollectionAction.Refresh) }) {
            Text("Özeti yenile")
        }
        OutlinedButton(onClick = { act(CollectionAction.Export) }) {
            Text("Verileri JSON olarak dışa aktar")
        }
        Text(
            "Dışa aktarılan dosya konum ve kişisel kullanım/sağlık bilgisi içerir. Güvenli bir yer seç.",
            color = muted,
        )
        // Only opens the confirmation dialog; nothing is deleted here.
        TextButton(onClick = { confirmClear = true }) {
            Text("Yerel kayıtları sil")
        }
    }
    if (confirmClear) {
        // Confirming clears the flag before dispatching Clear. Tapping outside, pressing back or
        // choosing "Vazgeç" only clears the flag, so no action is sent.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        act(CollectionAction.Clear)
                    },
                ) {
                    Text("Sil")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text("Vazgeç")
                }
            },
            title = { Text("Yerel veriler silinsin mi?") },
            text = {
                Text(
                    "Toplanmış tüm konum, kullanım, sağlık, pil ve şarj örnekleri " +
                        "telefondan silinir. Android izinleri değişmez.",
                )
            },
        )
    }
}

// Maps a stored sample kind to its display label.
private fun collectionKindLabel(kind: String): String = when (kind) {
    "location" -> "Konum"
    "app_foreground" -> "Uygulama öne geldi"
    "app_background" -> "Uygulama arkaya geçti"
    "screen_on" -> "Ekran açıldı"
    "screen_off" -> "Ekran kapandı"
    "unlocked" -> "Kilit açıldı"
    "locked" -> "Kilitlendi"
    "battery" -> "Pil / şarj"
    "device_startup" -> "Telefon açıldı"
    "device_shutdown" -> "Telefon kapandı"
    "health_steps" -> "Adım aralığı"
    "health_distance" -> "Mesafe"
    "health_energy" -> "Enerji"
    "health_heart_rate" -> "Nabız örneği"
    "health_exercise" -> "Egzersiz"
    "health_sleep" -> "Uyku oturumu"
    else -> "Diğer"
}
