/*
 * Renders the top lazy-list item of the worklog screen: a close button, a title, an import button,
 * an optional progress bar and an optional error line. The caller owns the busy, archive and error
 * state; this item only reads those values. The import button calls store.dismiss() first and then
 * launches the picker passed in. Whatever the picker returns goes to that launcher's callback,
 * which is not part of this item.
 */
package com.syvarix.pusula.worklog

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.syvarix.pusula.domain.WorkArchive

internal class WorklogHeaderItem(
    private val close: () -> Unit,
    private val store: WorklogStore,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val busy: MutableState<Boolean>,
    private val archive: State<WorkArchive?>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        TextButton(onClick = close) { Text("Kapat") }
        Text("Çalışma günlüğüm", style = MaterialTheme.typography.headlineMedium)
        Text("Yalnız yerel dosya aktarımı · Europe/Istanbul. Bu ekran bilgisayarı canlı izlemez.")
        Button(
            onClick = {
                store.dismiss()
                picker.launch(arrayOf("*/*"))
            },
            enabled = !busy.value && archive.value != null,
        ) {
            Text("Masaüstü dosyasını içe aktar")
        }
        // The progress bar appears only while busy is true.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // A null error and an empty string both show nothing, so either value hides the message.
        error.value?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Text(
            "Tam promptlar özel veridir. Buluta aktarılmaz. Dosya seçicide cihaz veya USB depolamasını seç; " +
                "bulut ve bilinmeyen sağlayıcılar dosya açılmadan reddedilir.",
        )
    }
}
