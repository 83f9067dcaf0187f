/*
 * Renders one route point's evidence inside a dialog column: a header with the day and its signed
 * per-category totals, then one line per evidence id. Each id is looked up first among behaviour
 * events, then among opportunities, and otherwise gets a generic line. Bad-occurrence events may
 * add their computed effect and the earlier events it was derived from. Names and times for
 * habits, life areas and recovery steps are resolved against the shared state.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syvarix.pusula.domain.BadEventEffect
import com.syvarix.pusula.domain.BehaviorEvent
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.LifeArea
import com.syvarix.pusula.domain.Opportunity
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.RecoveryStep
import com.syvarix.pusula.domain.RoutePoint

internal class EvidenceDialogPointContent(
    private val point: RoutePoint,
    private val eventsById: Map<String, BehaviorEvent>,
    private val state: PusulaState,
    private val badEffects: Map<String, BadEventEffect>,
    private val opportunitiesById: Map<String, Opportunity>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(point.day, style = MaterialTheme.typography.titleMedium)
        Text(
            "İyi ${signed(point.goodActual)} · kötü ${signed(point.badActual)} · dönüş ${signed(point.recoveryActual)} · söz ${signed(point.promiseActual)} · hayat ${signed(point.lifeActual)}",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // An id found in both maps is shown as an event, because the event lookup wins and the
        // opportunity map is never consulted.
        point.evidenceIds.forEach { evidenceId ->
            val event = eventsById[evidenceId]
            if (event != null) {
                // Life-contact and recovery events fall back to a fixed label when their area or
                // step id is missing from state; all other kinds are named through the habit.
                val title = when (event.kind) {
                    EventKind.LIFE_CONTACT ->
                        state.lifeAreas.firstOrNull { it.id == event.lifeAreaId }?.name ?: "Hayat alanı"
                    EventKind.RECOVERY ->
                        state.recoverySteps.firstOrNull { it.id == event.recoveryStepId }?.title ?: "Dönüş adımı"
                    EventKind.SINGLE_BEHAVIOR ->
                        "${event.behaviorTitle} · puan ${event.personalScore ?: 0} · etki ${signed((event.personalScore ?: 0) / 10.0)}"
                    else -> habitName(state, event.habitId)
                }
                Text(
                    "${dateTime(state, event.occurredAt)} · ${historyKind(event.kind)} · $title${event.note?.takeIf(String::isNotBlank)?.let { " · $it" } ?: ""}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (event.kind == EventKind.BAD_OCCURRENCE) {
                    // Events with no entry in badEffects get no effect line and no source lines.
                    badEffects[event.id]?.let { effect ->
                        Text(
                            "Etki ${signed(effect.impact)} · katsayı ×${amount(effect.multiplier)}" +
                                if (effect.exceedsThreshold) {
                                    " · olay anında ${effect.countAtEvent} > ${effect.thresholdAtEvent} sınırı"
                                } else {
                                    ""
                                },
                            color = coral,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Source ids that have no event in eventsById are silently dropped, and
                        // the rest keep their listed order.
                        effect.sourceEventIds.mapNotNull(eventsById::get).forEach { previous ->
                            Text(
                                "Öncesindeki olay: ${habitName(state, previous.habitId)} · "
                                    + dateTime(state, previous.occurredAt),
                                color = muted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            } else {
                val opportunity = opportunitiesById[evidenceId]
                if (opportunity != null) {
                    // Every status other than MISSED is worded as planned.
                    Text(
                        "${habitName(state, opportunity.habitId)} · ${clockTime(state, opportunity.closesAt)} fırsatı " +
                            if (opportunity.status == OpportunityStatus.MISSED) "yapılmadan kapandı" else "planlandı",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Reached when an id matches neither an event nor an opportunity.
                    Text("Plan ve ritim hesaplaması", color = muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
