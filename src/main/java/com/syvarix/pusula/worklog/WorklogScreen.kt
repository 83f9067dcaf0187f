/*
 * Shows the phone's view of work imported from a desktop: a chosen day's per-source totals, the
 * sources with their project mappings, and a merged timeline of prompts, activity and gaps.
 * WorklogScreen reads the worklog store, its pending import and the project list as Compose state.
 * It works out the day's bounds in the Istanbul zone, builds labels and a time-sorted timeline,
 * and passes them to the content and item composables. Every store change runs through
 * runWorklogAction with the shared busy and error state. Three dialogs, for previewing an import,
 * choosing a project and confirming deletion, appear while their state is set.
 */
package com.syvarix.pusula.worklog

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.WorkArchive
import com.syvarix.pusula.domain.WorkData
import com.syvarix.pusula.domain.WorkSource
import com.syvarix.pusula.domain.WorkTotal
import com.syvarix.pusula.domain.Worklog
import com.syvarix.pusula.ui.runAction
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/** The worklog's days are the desktop's: Europe/Istanbul, as the header says. */
internal val workZone: ZoneId = ZoneId.of("Europe/Istanbul")

/** "1 sa 5 dk" or "40 dk". */
internal fun duration(milliseconds: Long): String {
    // Integer division truncates: 3_900_000 ms is 65 minutes and prints 1 sa 5 dk, while 59_999 ms
    // prints 0 dk.
    val minutes = milliseconds / 60_000
    return if (minutes >= 60) "${minutes / 60} sa ${minutes % 60} dk" else "$minutes dk"
}

/** One store action at a time, as the assistant panel runs its own; the failure shows on screen. */
internal fun runWorklogAction(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) =
    runAction(scope, busy, error, block)

/**
 * Seconds are kept but fractions are dropped; LocalTime.toString then prints 09:05:30, or 09:05
 * when the seconds are zero.
 */
private fun clock(at: Long) = Instant.ofEpochMilli(at).atZone(workZone).toLocalTime().withNano(0).toString()

internal val sourcesTitle: @Composable LazyItemScope.() -> Unit = { Text("Kaynaklar", style = MaterialTheme.typography.titleMedium) }
internal val timelineTitle: @Composable LazyItemScope.() -> Unit = { Text("Zaman çizelgesi", style = MaterialTheme.typography.titleMedium) }
internal val emptyDayText: @Composable LazyItemScope.() -> Unit = { Text("Bu günde kayıt yok.") }
internal val removeMappingLabel: @Composable RowScope.() -> Unit = { Text("Eşlemeyi kaldır") }

@Composable
internal fun WorklogTotalItem(totals: List<WorkTotal>, labels: Map<String, String>, index: Int) {
    // A key missing from labels is shown as the raw key.
    val total = totals[index]
    Text("${labels[total.key] ?: total.key}: aktif ${duration(total.activeMs)} · boşta ${duration(total.idleMs)} · ${total.prompts} istem · yanıt bekleme ${duration(total.waitingMs)}")
}

@Composable
internal fun WorklogSourceItem(
    sources: List<WorkSource>, data: WorkData, busy: MutableState<Boolean>, mapping: MutableState<String?>,
    archive: WorkArchive, projectsState: State<PusulaState>, index: Int,
) {
    val source = sources[index]
    val key = Worklog.scope(data.deviceId, source.id)
    // A mapping stores a project id. The name comes from the current project list, and an id that
    // matches no project is shown as it is.
    val project = archive.mappings[key]?.let { id -> projectsState.value.projects.firstOrNull { it.id == id }?.name ?: id }
    Text("${source.projectName} · ${source.channel} · ${source.count} kayıt" + (project?.let { " → $it" } ?: ""))
    // Tapping stores this source's key in mapping, which opens the project dialog in
    // WorklogScreen; the button is disabled while an action runs.
    TextButton({ mapping.value = key }, enabled = !busy.value) { Text(if (project == null) "Projeye eşle" else "Eşlemeyi değiştir") }
}

@Composable
internal fun WorklogTimelineItem(timeline: List<Timeline>, labels: Map<String, String>, previous: Map<String, Long>, through: Long, from: Long, index: Int) {
    val item = timeline[index]
    // A null source key reads as bilinmeyen, and a key without a label is shown raw.
    val label = item.sourceKey?.let { labels[it] ?: it } ?: "bilinmeyen"
    val text = when {
        // A prompt wins over activity when both are set; the reply delay appears only when
        // responseStartAt is known.
        item.prompt != null -> "istem · $label" + (item.prompt.responseStartAt?.let { " · yanıt ${duration(it - item.prompt.sentAt)} sonra" } ?: "")
        // The activity is clipped to the shown day, so one running from 23:30 the day before to
        // 00:45 counts as 45 minutes.
        item.activity != null -> "${item.activity.application} · ${duration(minOf(item.activity.endAt, through) - maxOf(item.activity.startAt, from))}" + if (item.activity.idle) " · boşta" else ""
        else -> "ara · ${item.gap?.reason.orEmpty()}"
    }
    // previous maps each item to the start of the item before it in the timeline, so the first
    // item shows no gap.
    val since = previous[item.key]?.let { " (+${duration(item.at - it)})" } ?: ""
    Text("${clock(item.at)} · $text$since")
}

@Composable
internal fun WorklogDeleteItem(busy: MutableState<Boolean>, archiveState: State<WorkArchive>, deleting: MutableState<Boolean>) {
    // Enabled only when no action is running and at least one device has been imported; tapping it
    // only raises the confirmation dialog.
    TextButton({ deleting.value = true }, enabled = !busy.value && archiveState.value.devices.isNotEmpty()) { Text("Çalışma günlüğünü sil") }
}

/** The worklog screen: picks a desktop package, previews and accepts it, and shows a day's work. */
@Composable
fun WorklogScreen(close: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as PusulaApplication
    val store = app.worklog
    val scope = rememberCoroutineScope()
    val archiveState = store.archive.collectAsState(WorkArchive())
    val pending = store.pending.collectAsState()
    val projectsState = app.repository.state.collectAsState()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val day = remember { mutableStateOf<LocalDate?>(null) }
    val mapping = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition; a failing prune is swallowed so the screen
    // still opens.
    LaunchedEffect(Unit) { runCatching { store.prune() } }
    // OpenDocument returns null when the picker is cancelled, and then nothing is previewed.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) runWorklogAction(scope, busy, error) { store.preview(uri) }
    }
    val archive = archiveState.value
    // With no chosen day this is today in the work zone, recomputed on each recomposition.
    val shown = day.value ?: LocalDate.now(workZone)
    val from = shown.atStartOfDay(workZone).toInstant().toEpochMilli()
    // from is the day's first millisecond and through is the next day's, so the range is
    // half-open.
    val through = shown.plusDays(1).atStartOfDay(workZone).toInstant().toEpochMilli()
    val totals = Worklog.totals(archive, from, through)
    // A later put with the same key replaces an earlier one, so the entry for unknown always ends
    // as Belirsiz.
    val labels = buildMap {
        archive.devices.forEach { device -> device.sources.forEach { put(Worklog.scope(device.deviceId, it.id), it.projectName) } }
        projectsState.value.projects.forEach { put("project:${it.id}", it.name) }
        put("unknown", "Belirsiz")
    }
    // Prompts count only if sent inside the day, while activity and gaps count if they overlap it
    // at all. Overlapping items start at from, so one carried over from the night before sorts at
    // midnight.
    val timeline = archive.devices.flatMap { device ->
        device.prompts.filter { it.sentAt in from until through }.map { Timeline(it.sentAt, "prompt:${device.deviceId}:${it.id}", Worklog.scope(device.deviceId, it.projectKey), prompt = it) } +
            device.activity.filter { it.endAt > from && it.startAt < through }.map { Timeline(maxOf(it.startAt, from), "activity:${device.deviceId}:${it.id}", it.projectKey?.let { key -> Worklog.scope(device.deviceId, key) }, activity = it) } +
            device.gaps.filter { it.endAt > from && it.startAt < through }.map { Timeline(maxOf(it.startAt, from), "gap:${device.deviceId}:${it.id}", gap = it) }
    }.sortedBy { it.at }
    // Keys combine kind, device and item id, so each entry pairs an item with the start time of
    // the item just before it.
    val previous = timeline.zipWithNext().associate { (before, after) -> after.key to before.at }
    WorklogScreenContent(close, archiveState, store, picker, totals, labels, archive, projectsState, timeline, previous, through, from, busy, error, day, mapping, deleting)
    // The preview dialog shows whenever the store holds a pending import, and both ways of
    // dismissing it call store.dismiss.
    pending.value?.let { incoming ->
        AlertDialog(
            onDismissRequest = { store.dismiss() },
            title = { Text("Önizleme") },
            text = { Text("${incoming.deviceId}: ${incoming.sources.size} kaynak, ${incoming.prompts.size} istem, ${incoming.activity.size} etkinlik") },
            confirmButton = { Button({ runWorklogAction(scope, busy, error) { acceptWork(store, incoming) } }, enabled = !busy.value) { Text("Kabul et") } },
            dismissButton = { TextButton({ store.dismiss() }) { Text("Vazgeç") } },
        )
    }
    // Clearing mapping before starting the action closes the dialog at once instead of after the
    // store finishes.
    mapping.value?.let { key ->
        AlertDialog(
            onDismissRequest = { mapping.value = null },
            title = { Text("Proje seç") },
            text = {
                androidx.compose.foundation.layout.Column {
                    projectsState.value.projects.forEach { project ->
                        TextButton({ mapping.value = null; runWorklogAction(scope, busy, error) { store.mapProject(key, project.id) } }) { Text(project.name) }
                    }
                    // The extra mapping item appears only when the archive already holds a mapping
                    // for this key.
                    if (archive.mappings.containsKey(key)) WorklogMappingItem(scope, store, key, mapping, busy, error)
                }
            },
            confirmButton = { TextButton({ mapping.value = null }) { Text("Kapat") } },
        )
    }
    // Deletion needs this second confirmation, and the dialog closes before clearWork starts.
    if (deleting.value) {
        AlertDialog(
            onDismissRequest = { deleting.value = false },
            title = { Text("Çalışma günlüğü silinsin mi?") },
            text = { Text("Aktarılan bütün masaüstü kayıtları bu telefondan silinir.") },
            confirmButton = { TextButton({ deleting.value = false; runWorklogAction(scope, busy, error) { clearWork(store) } }) { Text("Sil") } },
            dismissButton = { TextButton({ deleting.value = false }) { Text("Vazgeç") } },
        )
    }
}
