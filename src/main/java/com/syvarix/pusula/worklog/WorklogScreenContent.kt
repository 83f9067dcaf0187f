/*
 * Lays out the worklog screen as one scrolling lazy list. The list holds a header, the day totals,
 * a row per total, every archived device's sources, the day's timeline and a final delete row. All
 * data and state arrive as parameters, and this composable only orders the items and assigns their
 * keys. The shared states busy, error, day, mapping and deleting are passed on to the item
 * composables.
 */
package com.syvarix.pusula.worklog

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.WorkArchive
import com.syvarix.pusula.domain.WorkTotal
import java.time.LocalDate

@Composable
internal fun WorklogScreenContent(
    close: () -> Unit,
    archiveState: State<WorkArchive>,
    store: WorklogStore,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    totals: List<WorkTotal>,
    labels: Map<String, String>,
    archive: WorkArchive,
    projectsState: State<PusulaState>,
    timeline: List<Timeline>,
    previous: Map<String, Long>,
    through: Long,
    from: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    day: MutableState<LocalDate?>,
    mapping: MutableState<String?>,
    deleting: MutableState<Boolean>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header and day-total builders return content that is invoked with the item scope as
        // receiver.
        item { WorklogHeaderItem(close, store, picker, busy, archiveState, error).invoke(this) }
        item { WorklogDayTotalsItem(totals, day).invoke(this) }
        items(
            totals.size, key = { "total:" + totals.get(it).key }
        ) { WorklogTotalItem(totals, labels, it) }
        item(content = sourcesTitle)
        for (data in archive.devices) {
        items(
            data.sources.size, key = { "source:" + data.deviceId + ":" + data.sources.get(it).id }
        ) { WorklogSourceItem(data.sources, data, busy, mapping, archive, projectsState, it) }
         }
        item(content = timelineTitle)
        // The placeholder appears only for an empty timeline, and the items call below then adds
        // zero rows.
        if (timeline.isEmpty()) item(content = emptyDayText)
        items(
            timeline.size, key = { "event:" + timeline.get(it).key }
        ) { WorklogTimelineItem(timeline, labels, previous, through, from, it) }
        item { WorklogDeleteItem(busy, archiveState, deleting) }
    }
}
