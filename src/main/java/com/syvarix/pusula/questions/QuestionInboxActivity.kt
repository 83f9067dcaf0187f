/*
 * Shows a Compose screen for answering or closing office questions, reading office messages and
 * sending new ones, and editing delivery settings. Settings and per-question reply drafts live in
 * the conversation_questions shared preferences, with quiet hours stored as minutes after
 * midnight. Network actions go through run, which does the work on the IO dispatcher and shows any
 * failure in the status line. The question list starts from the local cache and is fetched from
 * the office only while delivery is enabled.
 */
package com.syvarix.pusula.questions

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.data.PrivateConnection
import com.syvarix.pusula.ui.PCard
import com.syvarix.pusula.ui.PusulaTheme
import com.syvarix.pusula.ui.SectionTitle
import com.syvarix.pusula.ui.minuteText
import com.syvarix.pusula.ui.muted
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The office inbox: its questions (answered or cancelled here), the messages to and from the
 * office, and the delivery settings QuestionDelivery reads.
 */
class QuestionInboxActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PusulaTheme { Surface(Modifier.fillMaxSize()) { Inbox(this) } } }
    }
}

/**
 * Parses H:MM or HH:MM into minutes after midnight after trimming spaces. For example, 07:30 and
 * 7:30 both give 450, while 24:00, 12:60 and 7:5 give null.
 */
private fun minutes(text: String): Int? = Regex("(\\d{1,2}):(\\d{2})").matchEntire(text.trim())
    ?.destructured?.let { (h, m) -> (h.toInt() * 60 + m.toInt()).takeIf { h.toInt() < 24 && m.toInt() < 60 } }

@Composable
private fun Inbox(context: Context) {
    val preferences = remember { context.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE) }
    val client = remember { QuestionClient.connected(PrivateConnection(context), (context.applicationContext as PusulaApplication).diagnostics) }
    val scope = rememberCoroutineScope()
    val enabled = remember { mutableStateOf(preferences.getBoolean("enabled", false)) }
    val notify = remember { mutableStateOf(preferences.getBoolean("notify", false)) }
    // The defaults are 1320 and 480 minutes (22:00 and 08:00), turned into editable text that
    // minutes parses back on save.
    val quietStart = remember { mutableStateOf(minuteText(preferences.getInt("quiet_start", 22 * 60))) }
    val quietEnd = remember { mutableStateOf(minuteText(preferences.getInt("quiet_end", 8 * 60))) }
    // Starts from the cached questions so the screen has content before the first reload finishes.
    val questions = remember { mutableStateOf(QuestionDelivery.cached(context)) }
    val messages = remember { mutableStateOf<List<OfficeMessage>>(emptyList()) }
    val outgoing = remember { mutableStateOf("") }
    val status = remember { mutableStateOf<String?>(null) }
    // Launches the action in the screen's scope on the IO dispatcher. Cancellation propagates, so
    // leaving the screen stops the work. Any other exception becomes the status text, with a
    // fallback when it carries no message.
    fun run(action: suspend () -> Unit) = scope.launch {
        try {
            withContext(Dispatchers.IO) { action() }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            status.value = error.message ?: "Ofise ulaşılamadı; tekrar dene."
        }
    }
    fun reload() = run {
        // With delivery off, no request is made and the cached questions are shown. If refresh
        // throws, messages are not reloaded either.
        questions.value = if (enabled.value) QuestionDelivery.refresh(context) else QuestionDelivery.cached(context)
        messages.value = client.messages()
    }
    fun settings() {
        val start = minutes(quietStart.value)
        val end = minutes(quietEnd.value)
        // Both quiet times must parse before anything is saved, so one bad field leaves every
        // stored setting unchanged.
        if (start == null || end == null) {
            status.value = "Sessiz saatleri SS:DD biçiminde yaz."
            return
        }
        // commit writes synchronously, so the stored settings are in place before
        // QuestionDelivery.configure runs.
        preferences.edit().putBoolean("enabled", enabled.value).putBoolean("notify", notify.value)
            .putInt("quiet_start", start).putInt("quiet_end", end).commit()
        QuestionDelivery.configure(context, enabled.value)
        status.value = "Ayarlar kaydedildi."
    }
    // Keyed on Unit, so the first reload runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }
    Column(Modifier.fillMaxSize().padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("Görüşme Ofisi", action = { reload() }, label = "Yenile")
        status.value?.let { Text(it, color = muted) }
        PCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Soruları al", Modifier.weight(1f))
                // The new switch value is set before settings() runs, so that value is what gets
                // saved; each toggle also saves the quiet times currently typed.
                Switch(enabled.value, { enabled.value = it; settings() })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Bildirim göster", Modifier.weight(1f))
                Switch(notify.value, { notify.value = it; settings() })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(quietStart.value, { quietStart.value = it }, Modifier.weight(1f), label = { Text("Sessiz başlangıç") })
                OutlinedTextField(quietEnd.value, { quietEnd.value = it }, Modifier.weight(1f), label = { Text("Sessiz bitiş") })
            }
            TextButton(::settings) { Text("Sessiz saatleri kaydet") }
        }
        if (questions.value.isEmpty()) Text("Bekleyen soru yok.", color = muted)
        questions.value.forEach { question ->
            val draft = remember(question.id) { mutableStateOf(preferences.getString("draft_${question.id}", "").orEmpty()) }
            PCard {
                Text(question.question)
                // Each keystroke is written to draft_<id> with apply, so an unsent reply survives
                // leaving the screen. Because the draft is remembered per question id, drafts stay
                // with their own questions when the list changes.
                OutlinedTextField(
                    draft.value,
                    { draft.value = it; preferences.edit().putString("draft_${question.id}", it).apply() },
                    Modifier.fillMaxWidth(),
                    label = { Text("Yanıtın") },
                )
                Row {
                    Button({
                        run {
                            // The steps run in order inside run: if the reply fails, the question
                            // is neither closed nor removed, and the error appears as status.
                            client.reply(question.id, draft.value)
                            QuestionDelivery.closed(context, question.id)
                            // Removes the question from the shown list by equality, without
                            // another fetch.
                            questions.value = questions.value - question
                            status.value = "Yanıt gönderildi."
                        }
                    }, enabled = QuestionPolicy.validReply(draft.value)) { Text("Yanıtla") }
                    TextButton({
                        run {
                            client.cancel(question.id)
                            QuestionDelivery.closed(context, question.id)
                            questions.value = questions.value - question
                            status.value = "Soru kapatıldı."
                        }
                    }) { Text("Yanıtlamadan kapat") }
                }
            }
        }
        SectionTitle("Mesajlar")
        messages.value.forEach { message ->
            PCard {
                Text(message.message)
                // A message with no office reply yet shows a waiting label instead.
                Text(message.reply?.let { "Ofis: $it" } ?: "Yanıt bekleniyor", color = muted)
            }
        }
        OutlinedTextField(outgoing.value, { outgoing.value = it }, Modifier.fillMaxWidth(), label = { Text("Ofise mesaj") })
        Button({
            run {
                // Each message gets a new random UUID as its id. The input is cleared only after
                // sending succeeds, and the list is then fetched again.
                client.sendMessage(UUID.randomUUID().toString(), outgoing.value)
                outgoing.value = ""
                messages.value = client.messages()
                status.value = "Mesaj gönderildi."
            }
        }, enabled = QuestionPolicy.validReply(outgoing.value)) { Text("Gönder") }
    }
}
