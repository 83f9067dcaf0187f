/*
 * Renders a period summary as two cards built from one Overview value: the first shows the
 * period's total net route effect, a cumulative plot starting at zero with the first and last
 * dates under it, and a note on reading it; the second shows counts of records, recorded days,
 * events per kind and project work. Nothing is stored or changed here. Every number is derived
 * from the summary on each composition.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.Overview
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun OverviewPanel(summary: Overview) {
    // An empty days list gives 0.0. That is coloured sage, because only a strictly negative total
    // turns coral.
    val net = summary.days.sumOf { it.net }
    // The Turkish locale gives Turkish month abbreviations. The "d MMM" pattern leaves out the
    // year.
    val shortDate =
        DateTimeFormatter.ofPattern("d MMM", Locale("tr", "TR"))
    PCard(accent = sage) {
        Text("Genel görünüm", style = MaterialTheme.typography.titleLarge)
        Metric(
            signed(net),
            "dönemin net rota etkisi",
            if (net < 0.0) coral else sage
        )
        // The empty-state text appears only when both counts are zero. If either count is non-zero
        // but days is empty, neither this text nor the plot appears, though the footnote still
        // does.
        if (summary.records == 0 && summary.projectSteps == 0) {
            Text(
                "Bu aralıkta kayıt yok. Kayıt ekledikçe genel eğilimin burada görünecek.",
                color = muted
            )
        } else if (summary.days.isNotEmpty()) {
            // The scan emits its 0.0 seed and then each running total, and drop(1) removes the
            // seed. For day nets 2, -1 and 3, scan gives [0, 2, 1, 4], which becomes [2, 1, 4].
            val cumulative = summary.days
                .scan(0.0) { total, day -> total + day.net }
                .drop(1)
            // The leading 0.0 anchors the line at the period start, giving days.size + 1 points,
            // for example [0, 2, 1, 4]. The last point always equals net.
            val routeValues = listOf(0.0) + cumulative
            Column(
                Modifier.semantics {
                    // The spoken description gives the same start value 0 and final total as the
                    // plotted line's ends.
                    contentDescription =
                        "Birikimli net rota etkisi. " +
                            "Dönem başlangıcı 0, son değer ${
                                signed(net)
                            } birim."
                }
            ) {
                // No intention line here. The start and end labels come from the Row below.
                RoutePlot(
                    intent = emptyList(),
                    actual = routeValues,
                    height = 170,
                    actualColor = if (net < 0.0) coral else sage
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement =
                        Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each day string must be ISO yyyy-MM-dd text for LocalDate.parse. Other text
                    // throws DateTimeParseException during composition.
                    Text(
                        LocalDate.parse(
                            summary.days.first().day
                        ).format(shortDate),
                        color = muted
                    )
                    // With a single day, both labels show the same date.
                    Text(
                        LocalDate.parse(
                            summary.days.last().day
                        ).format(shortDate),
                        color = muted
                    )
                }
            }
        }
        Text(
            "Çizgi bu dönemde sıfırdan başlar; iyi, " +
                "kötü, dönüş, söz ve temas izlerini tüm " +
                "boyutlarda toplar. Bir davranış birden " +
                "fazla boyutu etkileyebilir. Kayıtsız " +
                "gün, davranışın olmadığı anlamına gelmez.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    SectionTitle("Dönemin istatistikleri")
    PCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Metric(
                summary.records.toString(),
                "davranış kaydı",
                modifier = Modifier.weight(1f)
            )
            // This shows recordedDays over the number of day entries, for example 3/7.
            Metric(
                "${summary.recordedDays}/" +
                    summary.days.size,
                "kayıt girilen gün",
                modifier = Modifier.weight(1f)
            )
        }
        // The order of this list sets the display order. Only these six kinds are shown.
        listOf(
            EventKind.GOOD_COMPLETION to
                "Zamanında tamamlanan tekrar",
            EventKind.BAD_OCCURRENCE to
                "Azaltılacak davranış · oldu",
            EventKind.BAD_AVOIDANCE to
                "Bilinçli olarak yapmadım",
            EventKind.RECOVERY to "Küçük dönüş",
            EventKind.LIFE_CONTACT to
                "Hayat alanıyla temas",
            EventKind.SINGLE_BEHAVIOR to
                "Tek seferlik davranış"
        ).forEach { (kind, label) ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement =
                    Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = muted
                )
                // A kind missing from eventCounts shows 0 instead of being hidden.
                Text(
                    (summary.eventCounts[kind] ?: 0)
                        .toString()
                )
            }
        }
        // The divider separates the per-kind event counts from the project totals below.
        HorizontalDivider(color = raised)
        Text(
            "${summary.projectSteps} proje adımı · " +
                "${summary.projectMinutes} kayıtlı dakika"
        )
        Text(
            "İptal edilen kayıtlar sayılmaz. " +
                "Süresi belirtilmeyen proje adımları " +
                "dakika toplamına eklenmez. Proje " +
                "adımları rota çizgisine katılmaz.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
