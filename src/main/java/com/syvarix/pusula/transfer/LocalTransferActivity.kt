package com.syvarix.pusula.transfer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.ui.PCard
import com.syvarix.pusula.ui.PusulaTheme
import com.syvarix.pusula.ui.SectionTitle
import com.syvarix.pusula.ui.muted
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val SCOPES = listOf(
    "records" to "Kayıtlar", "feedback" to "Geri bildirimler", "samples" to "Toplanan veriler",
    "office" to "Ofis yazışmaları", "shared.text" to "Paylaşılan metinler", "decision.requests" to "Karar istekleri",
)

/** Export and import of an encrypted package between the user's own devices. */
class LocalTransferActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as PusulaApplication
        val start = intent.getStringExtra("scope") ?: "records"
        setContent {
            PusulaTheme {
                Surface(Modifier.fillMaxSize()) {
                    val scope = rememberCoroutineScope()
                    val chosen = remember { mutableStateOf(setOf(start)) }
                    val passphrase = remember { mutableStateOf("") }
                    val status = remember { mutableStateOf<String?>(null) }
                    val incoming = remember { mutableStateOf<TransferPackage?>(null) }
                    fun run(action: suspend () -> Unit) = scope.launch {
                        try {
                            withContext(Dispatchers.IO) { action() }
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                            status.value = error.message ?: "Aktarım tamamlanamadı."
                        }
                    }
                    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                        if (uri != null) run {
                            val text = contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                            incoming.value = app.transfer.open(text, passphrase.value)
                            status.value = "Paket açıldı; içeriği gözden geçir."
                        }
                    }
                    val samples = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-ndjson")) { uri ->
                        if (uri != null) run {
                            app.collection.export(uri)
                            status.value = "Toplanan veriler dosyaya yazıldı."
                        }
                    }
                    Column(Modifier.fillMaxSize().padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("Yerel paylaşım")
                        status.value?.let { Text(it, color = muted) }
                        val shared = LocalOffice.rows(app).filterKeys { it.startsWith("shared.text/") }.values
                        shared.forEach { PCard { Text(it["text"].toString().trim('"')) } }
                        PCard {
                            SCOPES.forEach { (id, label) ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(id in chosen.value, { on -> chosen.value = if (on) chosen.value + id else chosen.value - id })
                                    Text(label)
                                }
                            }
                        }
                        OutlinedTextField(
                            passphrase.value, { passphrase.value = it }, Modifier.fillMaxWidth(),
                            label = { Text("Parola") }, visualTransformation = PasswordVisualTransformation(),
                        )
                        Button({
                            run {
                                val file = File(cacheDir, "transfer").apply { mkdirs() }.let { File(it, "pusula-${System.currentTimeMillis()}.pusula") }
                                val warnings = app.transfer.export(chosen.value, passphrase.value, file)
                                status.value = (listOf("Şifreli paket hazır.") + warnings).joinToString(" ")
                                try {
                                    val uri = FileProvider.getUriForFile(this@LocalTransferActivity, "$packageName.updates", file)
                                    startActivity(
                                        Intent.createChooser(
                                            Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                            "Paketi paylaş",
                                        ),
                                    )
                                } catch (error: RuntimeException) {
                                    throw TransferFailure(TransferStage.SHARE, null, error)
                                }
                            }
                        }, enabled = chosen.value.isNotEmpty()) { Text("Dışa aktar ve paylaş") }
                        OutlinedButton({ pick.launch(arrayOf("*/*")) }) { Text("Paket içeri al") }
                        if ("samples" in chosen.value) OutlinedButton({ samples.launch("pusula-veriler.jsonl") }) { Text("Verileri JSON satırları olarak kaydet") }
                        incoming.value?.let { transfer ->
                            PCard {
                                Text("${transfer.sender} · ${transfer.rows.size} satır")
                                LocalTransferPreviewGrouping(transfer.rows).eachCount().forEach { (channel, count) -> Text("$channel: $count", color = muted) }
                                Button({
                                    run {
                                        val applied = app.transfer.apply(transfer)
                                        incoming.value = null
                                        status.value = "$applied satır eklendi."
                                    }
                                }) { Text("Uygula") }
                            }
                        }
                    }
                }
            }
        }
    }
}
