/*
 * Renders one decision entry as card content inside a Compose column: a status or overdue label,
 * the title, an optional note and review time, then three buttons. Every button calls the shared
 * edit callback with an Editor.Decision for the same decisionId and differs only in the action
 * string it passes. The entry, clock value and state are fixed at construction, so a new instance
 * is needed to show changed data.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.syvarix.pusula.domain.DecisionEntry
import com.syvarix.pusula.domain.PusulaState

private class DecisionEntryContent(
    private val entry: DecisionEntry,
    private val now: Long,
    private val edit: (Editor) -> Unit,
    private val state: PusulaState
) {
    @Composable
    @Suppress("ktlint:standard:function-naming")
    fun ColumnScope.Content() {
        val review = entry.reviewAt
        // A missing reviewAt becomes Long.MAX_VALUE so it never counts as urgent; the check is
        // inclusive, so review 1000 with now 1000 is urgent.
        val urgent = (review ?: Long.MAX_VALUE) <= now
        Label(if (urgent) "YENİDEN BAKMA ZAMANI" else decisionStatus(entry.status))
        Text(entry.title, style = MaterialTheme.typography.titleLarge)
        if (entry.note.isNotBlank()) Text(entry.note, color = muted)
        if (review != null) Text("Tekrar bak: ${decisionTime(review, state)}", color = muted)
        // Keying remember on edit and entry keeps the same click lambda across recompositions
        // until either one changes.
        Button(
            onClick = remember(edit, entry) {
                {
                    // No action is passed here, so Editor.Decision's default action applies.
                    edit(
                        Editor.Decision(
                            entry.decisionId,
                        ),
                    )
                }
            },
        ) { Text("Düzenle") }
        Row(Modifier, Arrangement.Start, Alignment.Top) {
            TextButton(
                onClick = remember(edit, entry) {
                    {
                        // Sends action "complete"; the next button differs only by sending
                        // "review".
                        edit(
                            Editor.Decision(
                                entry.decisionId,
                                action = "complete",
                            ),
                        )
                    }
                },
            ) { Text("Tamamlandı") }
            TextButton(
                onClick = remember(edit, entry) {
                    {
                        edit(
                            Editor.Decision(
                                entry.decisionId,
                                action = "review",
                            ),
                        )
                    }
                },
            ) { Text("Yeniden bak") }
        }
    }
}
