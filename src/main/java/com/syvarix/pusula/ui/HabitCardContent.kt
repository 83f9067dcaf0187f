/*
 * Renders the body of one habit card inside a caller's Compose column. The header row shows the
 * habit name, a details toggle and a quick-record button. When expanded, the card adds edit
 * actions, the next scheduled day, one row per opportunity of the day, and a progress bar with a
 * status line. The class holds the habit, its day summary, the engine state and the current time,
 * and reads these values only. User actions leave the card through two callbacks: dispatch sends
 * UiCommand values and edit opens an Editor. The expansion flag is a MutableState passed in by the
 * caller, so toggling it here is visible to whoever holds the same state.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.domain.GoodDaySummary
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.nextScheduledDay
import java.time.LocalDate

/**
 * The now field shares the unit of the opportunity close times. The remaining function divides
 * their difference by 60,000 to get minutes, which makes both milliseconds.
 */
internal class HabitCardContent(
    private val habit: Habit,
    private val summary: GoodDaySummary,
    private val state: PusulaState,
    private val day: String,
    private val expanded: MutableState<Boolean>,
    private val streak: Int,
    private val now: Long,
    private val dispatch: (UiCommand) -> Unit,
    private val edit: (Editor) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole text column is the tap target for flipping the shared flag. weight(1f)
            // gives it all the width the record button does not use.
            Column(
                Modifier.weight(1f).clickable { expanded.value = !expanded.value },
            ) {
                Text(habit.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (expanded.value) "Ayrıntıları kapat −" else "Ayrıntıları aç · $streak planlı gün zinciri",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Recording sends only the habit id. The card never changes the summary or the streak
            // itself.
            IconButton(
                onClick = { dispatch(UiCommand.RecordGood(habit.id)) },
                content = habitRecordIcon(habit),
            )
        }
        if (expanded.value) {
            TextButton(
                onClick = { edit(Editor.HistoryForHabit(habit.id)) },
                content = editHistoryLabel(),
            )
            IconButton(
                onClick = { edit(Editor.Good(habit)) },
                content = editHabitIcon(),
            )
            // The next scheduled day is shown unless an open day still has nothing completed
            if (summary.opportunities.isEmpty() || summary.completed > 0 || summary.finalized) {
                // The remember keys mean the engine is queried again only when state, day or habit
                // changes. Starting from the day after day means today is never reported as the
                // next scheduled date.
                val next = remember(state, day, habit.id) {
                    PusulaEngine.nextScheduledDay(state, habit.id, LocalDate.parse(day).plusDays(1).toString())
                }
                Text(
                    next?.let { "Sonraki planlı tarih: $it · Zincirin korunur." }
                        ?: "Sonraki planlı tarih yok. Zincirin korunur.",
                    color = muted,
                )
            }
            summary.opportunities.forEach { opportunity ->
                val openNow = opportunity.status == OpportunityStatus.OPEN
                Row(
                    Modifier.fillMaxWidth().background(raised, RoundedCornerShape(16.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val completed = opportunity.status == OpportunityStatus.COMPLETED
                    // A completed opportunity shows a check mark. Any other status shows its
                    // 1-based position, so index 0 shows "1".
                    Box(
                        Modifier.size(30.dp).background(if (completed) sage else panel, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (completed) Icon(Icons.Outlined.Check, null, Modifier.size(20.dp), night)
                        else Text(
                            (opportunity.index + 1).toString(),
                            color = if (opportunity.status == OpportunityStatus.MISSED) coral else muted,
                        )
                    }
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text("${clockTime(state, opportunity.closesAt)} kapanış", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            when (opportunity.status) {
                                // The countdown uses the now value captured for this composition.
                                // It only moves forward when a new now is passed in.
                                OpportunityStatus.OPEN -> "Şimdi açık · ${remaining(opportunity.closesAt - now)}"
                                OpportunityStatus.FUTURE -> "${clockTime(state, opportunity.opensAt)} açılacak"
                                OpportunityStatus.COMPLETED -> "Zamanında tamamlandı"
                                OpportunityStatus.MISSED -> "Bu fırsat kapandı"
                            },
                            color = if (opportunity.status == OpportunityStatus.MISSED) coral else muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Only OPEN opportunities get a Complete button. The button dispatches the
                    // opportunity id, not the habit id.
                    if (openNow) Button(
                        onClick = { dispatch(UiCommand.Complete(opportunity.id)) },
                        contentPadding = PaddingValues(horizontal = 13.dp),
                        content = completeLabel(),
                    )
                }
            }
            // The planned > 0 guard keeps the progress fraction from dividing by zero. For
            // example, 1 completed out of 3 planned fills the bar to about 0.33.
            if (summary.planned > 0) {
                LinearProgressIndicator(
                    { summary.completed.toFloat() / summary.planned },
                    Modifier.fillMaxWidth(),
                    sage,
                    raised,
                )
                // The branches are checked in order: any completion wins over a finalized day, and
                // a finalized day wins over one that is still open.
                Text(
                    if (summary.completed > 0) "Zincir korundu · bugün ${signed(summary.actual)} davranış birimi"
                    else if (summary.finalized) "Bugün tekrar kaydı yok. Sonraki planlı gün yeni fırsatın."
                    else "Bir zamanında tekrar yeterli; yeni fırsatın açık kaldığı sürece ilerleyebilirsin.",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * The content description includes the habit name, so each card's record button is announced
 * separately.
 */
private fun habitRecordIcon(habit: Habit): @Composable () -> Unit = { Icon(Icons.Outlined.AddCircle, "${habit.name} kaydet", tint = sage) }

private fun editHistoryLabel(): @Composable RowScope.() -> Unit = { Text("Geçmişi düzenle") }

private fun editHabitIcon(): @Composable () -> Unit = { Icon(Icons.Outlined.Edit, "Davranışı düzenle") }

private fun completeLabel(): @Composable RowScope.() -> Unit = { Text("Tamamla") }

/** Time left until a close, as "2 sa 5 dk" or "40 dk". */
private fun remaining(milliseconds: Long): String {
    // Integer division truncates toward zero. For example, 5,700,000 ms gives 95 minutes, which
    // becomes "1 sa 35 dk kaldı", and anything under a minute shows "0 dk kaldı".
    val minutes = milliseconds / 60_000
    return if (minutes >= 60) "${minutes / 60} sa ${minutes % 60} dk kaldı" else "$minutes dk kaldı"
}
