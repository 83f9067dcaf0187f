/*
 * Renders one lazy-list item that lets the user step the shown day back or forward, then prints
 * summed active and idle durations. The selected day is held in a MutableState owned by the
 * caller. The buttons write to that state, and any composable reading it recomposes. A null value
 * means today in workZone. The totals list is summed exactly as passed in, and this item never
 * checks it against the shown day.
 */
package com.syvarix.pusula.worklog

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.domain.WorkTotal
import java.time.LocalDate

internal class WorklogDayTotalsItem(
    private val totals: List<WorkTotal>,
    private val day: MutableState<LocalDate?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        scope.run {
            // While the state is null, today is shown. Either button click stores a concrete date,
            // so the state stays non-null after that.
            val shown = day.value ?: LocalDate.now(workZone)
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { day.value = shown.minusDays(1) }) { Text("‹") }
                Text(shown.toString(), Modifier.padding(top = 12.dp))
                TextButton(
                    onClick = { day.value = shown.plusDays(1) },
                    enabled = shown < LocalDate.now(workZone),
                ) {
                    Icon(
                        painterResource(android.R.drawable.ic_media_play),
                        contentDescription = null,
                        modifier = Modifier.padding(end = 4.dp).size(14.dp),
                    )
                    Text("Sonraki gün")
                }
            }
            // An empty totals list gives 0 for both sums.
            val active = totals.sumOf { it.activeMs }
            val idle = totals.sumOf { it.idleMs }
            Text("Aktif ${duration(active)} · boşta ${duration(idle)}")
            Text(
                "Yanıt bekleme: gönderim → ilk yanıt; eksikse hesaplanmaz. " +
                    "Aktif süreye eklenmez. Uzun aralar etkinlik kanıtı değildir.",
            )
        }
    }
}
