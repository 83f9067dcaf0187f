/*
 * Shows one life area's details as rows added to the caller's column: a title with an edit button,
 * contact metrics, rhythm text, optional notes, an optional block for the deferred project, and a
 * button to record a contact. It only reads its inputs. Changes leave through two callbacks: edit
 * receives an Editor variant and dispatch receives a UiCommand. The summary supplies precomputed
 * counts, and state supplies the project list and date formatting.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.syvarix.pusula.domain.LifeArea
import com.syvarix.pusula.domain.LifeAreaSummary
import com.syvarix.pusula.domain.PusulaState

@Composable
internal fun ColumnScope.LifeAreaContent(
    area: LifeArea,
    summary: LifeAreaSummary,
    state: PusulaState,
    dispatch: (UiCommand) -> Unit,
    edit: (Editor) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the title take the leftover row width, which keeps the edit icon at the
        // right edge.
        Text(area.name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        IconButton(onClick = { edit(Editor.Area(area)) }) { Icon(Icons.Outlined.Edit, "Alanı düzenle") }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Shows progress against the target for the current period; for example, actualContacts 1
        // and targetContacts 3 display as "1/3".
        Metric("${summary.actualContacts}/${summary.targetContacts}", "bu ${periodName(area.period).lowercase()} temas", sage)
        // A null daysSinceContact, meaning no known contact, shows a dash instead of a day count.
        Metric(summary.daysSinceContact?.let { "$it gün" } ?: "—", "son temastan beri", gold)
    }
    Text("Eski ritim: ${periodUnit(area.period)} ${area.previousFrequency}. Hedef: ${periodUnit(area.period)} ${area.targetFrequency}.", color = muted)
    Text(
        "${summary.consecutiveBelowTargetPeriods} kapanmış dönem hedef ritmin altında.",
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (summary.lastContactIsApproximate) {
        Text(
            "İlk son temas bilgisi yaklaşık tarih; gerçek katılım kaydı sayılmıyor.",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Blank reason or concern strings hide the line entirely instead of showing an empty label.
    if (area.reasonForDistance.isNotBlank()) {
        Text("Ara verme gerekçen: ${area.reasonForDistance}", style = MaterialTheme.typography.bodyMedium)
    }
    if (area.concern.isNotBlank()) {
        Text("Senin endişen: “${area.concern}”", color = gold, style = MaterialTheme.typography.bodyMedium)
    }
    // The project is found by matching ids. If no project matches, the whole project block below
    // is skipped.
    val project = state.projects.firstOrNull { it.id == area.deferredForProjectId }
    if (project != null) {
        HorizontalDivider(color = raised)
        Text("Uğruna ertelenen: ${project.name}", style = MaterialTheme.typography.titleMedium)
        Text(
            "${summary.projectProgress.size} somut ilerleme · ${summary.projectProgress.count { it.milestone }} kilometre taşı",
            color = muted,
        )
        // Only the two newest entries by occurredAt are listed. sortedByDescending returns a new
        // list, so the summary's order is unchanged.
        summary.projectProgress
            .sortedByDescending { it.occurredAt }
            .take(2)
            .forEach { progress ->
                Text(
                    "${dateTime(state, progress.occurredAt)} · ${progress.note}",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        TextButton(onClick = { edit(Editor.Progress(project)) }) { Text("İlerleme ekle") }
    }
    Button({ dispatch(UiCommand.Contact(area.id)) }, Modifier.fillMaxWidth()) { Text("Temas kaydet") }
}
