/*
 * Draws the screens behind PusulaApp's tabs from PusulaState and a `now` timestamp, reading every
 * figure through PusulaEngine. None of them change state themselves: user actions go out either as
 * a UiCommand through dispatch-style callbacks or as an Editor value through onOpen/edit, and the
 * caller decides what happens next. Most screens wrap their content in Screen, a scrolling, padded
 * column. Forms and dialogs (ProfileForm, ReflectionForm, Modal) are drawn after that column and
 * are driven by a local MutableState flag or id that their close callback resets.
 */
package com.syvarix.pusula.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syvarix.pusula.collection.CollectionUiState
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.Onboarding
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.RouteStart
import com.syvarix.pusula.domain.overview
import com.syvarix.pusula.questions.QuestionInboxActivity
import com.syvarix.pusula.transfer.LocalTransferActivity
import com.syvarix.pusula.updates.UpdateUiState
import java.time.LocalDate
import java.util.UUID

// The screens of PusulaApp's tabs, built from the panels.

@Composable
private fun Screen(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    content = content,
)

/**
 * The welcome card stays while onboarding is not completed, and its callback raises the flag that
 * opens ProfileForm. The form is given a fresh empty PusulaState and the current clock, and its
 * close callback lowers the flag. Both can be on screen at the same time.
 */
@Composable
fun OnboardingScreen(onboarding: Onboarding, dispatch: (UiCommand) -> Unit) {
    // rememberSaveable keeps the form open across configuration changes such as rotation.
    val profile = rememberSaveable { mutableStateOf(false) }
    if (!onboarding.completed) WelcomeScreen(Modifier) { profile.value = true }
    if (profile.value) ProfileForm(PusulaState(), System.currentTimeMillis(), dispatch) { profile.value = false }
}

/**
 * Same flag pattern as OnboardingScreen, but the prompt is an EmptyCard inside Screen.
 */
@Composable
fun EmptyScreen(dispatch: (UiCommand) -> Unit) {
    val profile = rememberSaveable { mutableStateOf(false) }
    Screen { EmptyCard("Profil yok", "Takibe başlamak için bir profil oluştur.", "Profil oluştur") { profile.value = true } }
    if (profile.value) ProfileForm(PusulaState(), System.currentTimeMillis(), dispatch) { profile.value = false }
}

@Composable
fun TodayScreen(state: PusulaState, now: Long, dispatch: (UiCommand) -> Unit, edit: (Editor) -> Unit, token: Int) {
    // This one day string is used for the header and for every goodDay lookup below, so all cards
    // agree on which day "today" is.
    val day = PusulaEngine.today(state, now)
    // Holds the id of the event whose reflection form is open. Plain remember, so an open form is
    // lost when the activity is recreated.
    val reflect = remember { mutableStateOf<String?>(null) }
    Screen {
        Label("BUGÜN · $day")
        Text("Merhaba ${state.profile.name}", style = MaterialTheme.typography.headlineMedium)
        AssistantPanel(state, now, dispatch, token)
        // Quick actions are resolved by performQuickAction with the same state, clock, dispatch
        // and edit callbacks the rest of the screen uses.
        QuickActions(state) { performQuickAction(it, state, now, dispatch, edit) }
        DecisionBubble(state, now, edit)
        // Archived habits are left out here and in the bad-habit list below.
        val good = state.habits.filter { it.kind == HabitKind.GOOD && it.archivedAt == null }
        if (good.isEmpty()) EmptyCard("Henüz davranış yok", "Sürdürmek istediğin bir davranış ekle.", "Davranış ekle") { edit(Editor.Good()) }
        good.forEach { habit ->
            val expanded = remember(habit.id) { mutableStateOf(false) }
            // The day's status and the streak are computed here and passed in, so the card does
            // not query the engine for them itself.
            val content = HabitCardContent(habit, PusulaEngine.goodDay(state, habit.id, day, now), state, day, expanded, PusulaEngine.streak(state, habit.id, now), now, dispatch, edit)
            // with(content) calls the content's operator invoke inside the card's scope.
            PCard { with(content) { invoke() } }
        }
        state.habits.filter { it.kind == HabitKind.BAD && it.archivedAt == null }.forEach { habit ->
            PCard(accent = coral) {
                Text(habit.name, style = MaterialTheme.typography.titleMedium)
                // When badPeriod returns null, the period line is simply not shown.
                PusulaEngine.badPeriod(state, habit.id, now)?.let { Text("Bu dönem ${it.count} / ${it.alarmThreshold} · ${alarmText(it.alarm)}", color = muted) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ dispatch(UiCommand.RecordBad(habit.id)) }) { Text("Oldu") }
                    OutlinedButton({ dispatch(UiCommand.RecordAvoidance(habit.id)) }) { Text("Yapmadım") }
                }
                // Takes the last matching event in the order activeEvents returns, looking only at
                // occurrences and avoidances of this habit.
                val latest = PusulaEngine.activeEvents(state).lastOrNull { it.habitId == habit.id && it.kind in listOf(EventKind.BAD_OCCURRENCE, EventKind.BAD_AVOIDANCE) }
                latest?.let { event ->
                    PusulaEngine.badEffect(state, event.id)?.let { Text("Son kayıt: ${dateTime(state, event.occurredAt)} · etki ${signed(it.impact)}", color = muted) }
                    // The return button needs both a recovery step linked to the habit and a
                    // latest event that is an occurrence, so after an avoidance only "Not ekle" is
                    // offered.
                    val step = state.recoverySteps.firstOrNull { it.id == habit.recoveryStepId }
                    Row {
                        if (step != null && event.kind == EventKind.BAD_OCCURRENCE) TextButton({ dispatch(UiCommand.Recover(step.id, event.id)) }) { Text("Dönüş: ${step.title}") }
                        TextButton({ reflect.value = event.id }) { Text("Not ekle") }
                    }
                }
            }
        }
    }
    // The id is looked up in all of state.events. If no event matches, nothing is drawn, but
    // reflect keeps its value.
    reflect.value?.let { id ->
        state.events.lastOrNull { it.id == id }?.let { ReflectionForm(it, dispatch) { reflect.value = null } }
    }
}

/**
 * The when has no else branch, so adding an AlarmLevel value will not compile until it gets a
 * label here.
 */
internal fun alarmText(level: com.syvarix.pusula.domain.AlarmLevel) = when (level) {
    com.syvarix.pusula.domain.AlarmLevel.NONE -> "alarm yok"
    com.syvarix.pusula.domain.AlarmLevel.ALARM -> "alarm"
    com.syvarix.pusula.domain.AlarmLevel.HIGH -> "yüksek alarm"
}

@Composable
fun BehaviorsScreen(
    state: PusulaState,
    now: Long,
    onTodayLog: (UiCommand) -> Unit,
    onOpen: (Editor) -> Unit,
    onInsights: () -> Unit,
    syncState: SyncUiState,
) {
    Screen {
        // The section's action button opens the insights view through onInsights.
        SectionTitle("Rotaların", "Gelecek", onInsights)
        syncState.lastSuccessAt?.let { Text("Son eşitleme: ${dateTime(state, it)}", color = muted) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ onOpen(Editor.Good()) }) { Text("Sürdür") }
            OutlinedButton({ onOpen(Editor.Bad()) }) { Text("Azalt") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ onOpen(Editor.SingleBehavior) }) { Text("Tek davranış") }
            TextButton({ onOpen(Editor.History) }) { Text("Geçmiş") }
        }
        state.habits.filter { it.archivedAt == null }.forEach { habit ->
            PCard(accent = if (habit.kind == HabitKind.GOOD) sage else coral) {
                Text(habit.name, style = MaterialTheme.typography.titleMedium)
                if (habit.kind == HabitKind.GOOD) {
                    Text("${PusulaEngine.streak(state, habit.id, now)} planlı gün zinciri", color = muted)
                } else PusulaEngine.badPeriod(state, habit.id, now)?.let {
                    Text("Bu dönem ${it.count} kez · sınır ${it.alarmThreshold} · ${alarmText(it.alarm)}", color = if (it.alarm == com.syvarix.pusula.domain.AlarmLevel.NONE) muted else coral)
                }
                Row {
                    TextButton({ onOpen(if (habit.kind == HabitKind.GOOD) Editor.Good(habit) else Editor.Bad(habit)) }) { Text("Düzenle") }
                    TextButton({ onOpen(Editor.HistoryForHabit(habit.id)) }) { Text("Geçmiş") }
                    // Archiving goes out through onTodayLog as an ArchiveHabit command.
                    TextButton({ onTodayLog(UiCommand.ArchiveHabit(habit.id)) }) { Text("Arşivle") }
                }
            }
        }
        SectionTitle("Hayat boyutları", "Ekle") { onOpen(Editor.DimensionEditor()) }
        state.dimensions.forEach { dimension ->
            Text(dimension.name, Modifier.fillMaxWidth().clickable { onOpen(Editor.DimensionEditor(dimension)) })
        }
        SectionTitle("İlişki kuralları", "Ekle") { onOpen(Editor.Rule()) }
        // Rules are stored as versions that share a ruleId, and only the version with the latest
        // effectiveAt is listed. For example, versions at 100 and 200 show only the 200 one. maxBy
        // cannot fail here because groupBy never makes an empty group.
        state.rules.groupBy { it.ruleId }.values.map { it.maxBy { version -> version.effectiveAt } }.forEach { rule ->
            Text(
                "${habitName(state, rule.sourceHabitId)} → ${habitName(state, rule.targetHabitId)} · ${rule.windowMinutes} dk · ×${amount(rule.multiplier)}" + if (rule.enabled) "" else " · kapalı",
                Modifier.fillMaxWidth().clickable { onOpen(Editor.Rule(rule)) },
            )
        }
    }
}

/**
 * The caller owns the selected section; the chips only report a choice through onSectionShown.
 */
@Composable
fun ProjectsScreen(
    state: PusulaState,
    now: Long,
    onOpen: (Editor) -> Unit,
    dispatch: (UiCommand) -> Unit,
    selectedSection: String,
    onSectionShown: (String) -> Unit,
    onDecisionChat: () -> Unit,
) {
    Screen {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("decisions" to "Kararlar", "areas" to "Hayat alanları", "projects" to "Projeler").forEach { (id, label) ->
                FilterChip(selectedSection == id, { onSectionShown(id) }, label = { Text(label) })
            }
        }
        // Any value other than "areas" or "projects", including "decisions", shows
        // DecisionsScreen.
        when (selectedSection) {
            "areas" -> {
                SectionTitle("Hayat alanları", "Ekle") { onOpen(Editor.Area()) }
                state.lifeAreas.forEach { area ->
                    PCard { LifeAreaContent(area, PusulaEngine.lifeAreaSummary(state, area.id, now), state, dispatch, onOpen) }
                }
            }
            "projects" -> {
                SectionTitle("Projeler", "Ekle") { onOpen(Editor.ProjectEditor) }
                state.projects.forEach { project ->
                    val steps = state.progress.filter { it.projectId == project.id }
                    PCard {
                        Text(project.name, style = MaterialTheme.typography.titleMedium)
                        // A null minutes value counts as 0. Entries of 20, null and 15 minutes
                        // show "3 adım · 35 dk".
                        Text("${steps.size} adım · ${steps.sumOf { it.minutes ?: 0 }} dk", color = muted)
                        // Only the three newest entries are listed, newest first.
                        steps.sortedByDescending { it.occurredAt }.take(3).forEach { Text("${dateTime(state, it.occurredAt)} · ${it.note}", color = muted) }
                        TextButton({ onOpen(Editor.Progress(project)) }) { Text("İlerleme ekle") }
                    }
                }
                CooperativePanel(state, now, onOpen) { dispatch(UiCommand.RequestNotifications) }
            }
            else -> DecisionsScreen(state, now, dispatch, onOpen, onDecisionChat)
        }
    }
}

@Composable
fun SettingsScreen(
    state: PusulaState,
    now: Long,
    dispatch: (UiCommand) -> Unit,
    onOpen: (Editor) -> Unit,
    sync: SyncUiState,
    feedback: FeedbackUiState,
    diagnosticSummary: () -> String,
    diagnosticDetails: () -> String,
    updates: UpdateUiState,
    onUpdateCheck: () -> Unit,
    onUpdateDownload: () -> Unit,
    onUpdateInstall: () -> Unit,
    collection: CollectionUiState,
    onCollectionAction: (CollectionAction) -> Unit,
) {
    val context = LocalContext.current
    // The endpoint field is prefilled only when sync is configured. Because the value is saved,
    // later changes to sync.endpoint do not replace what is already in the field.
    val endpoint = rememberSaveable { mutableStateOf(if (sync.configured) sync.endpoint else "") }
    // The access key always starts empty and is never filled from stored settings.
    val token = rememberSaveable { mutableStateOf("") }
    Screen {
        SectionTitle("Profil", "Düzenle") { onOpen(Editor.Profile) }
        Text("${state.profile.name} · ${state.profile.timeZone}", color = muted)
        SectionTitle("Sunucu ve eşitleme")
        PCard {
            Text(if (sync.configured) "Bağlı: ${sync.endpoint} · bekleyen ${sync.pendingCount} kayıt" else "Sunucu tanımlı değil; adresi boş bırakırsan yalnız yerel mod açılır.", color = muted)
            sync.lastSuccessAt?.let { Text("Son eşitleme: ${dateTime(state, it)}", color = muted) }
            // Each edit is trimmed, so leading and trailing spaces cannot be kept in the address.
            OutlinedTextField(endpoint.value, { endpoint.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Sunucu adresi (https://…)") })
            OutlinedTextField(token.value, { token.value = it }, Modifier.fillMaxWidth(), label = { Text("Erişim anahtarı") }, visualTransformation = PasswordVisualTransformation())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key field is emptied right after dispatching, and the address stays.
                Button({ dispatch(UiCommand.ConfigureSync(endpoint.value, token.value)); token.value = "" }) { Text("Kaydet") }
                // Manual sync is enabled only while sync is configured and no sync is running.
                OutlinedButton({ dispatch(UiCommand.SyncNow) }, enabled = sync.configured && !sync.busy) { Text("Şimdi eşitle") }
            }
        }
        SectionTitle("Bildirimler")
        OutlinedButton({ dispatch(UiCommand.RequestNotifications) }) { Text(if (sync.notificationsAllowed) "Bildirimler açık" else "Bildirimlere izin ver") }
        SectionTitle("Görüşme Ofisi ve yerel paylaşım")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons start activities directly with explicit intents from the current
            // context.
            OutlinedButton({ context.startActivity(Intent(context, QuestionInboxActivity::class.java)) }) { Text("Ofis kutusu") }
            OutlinedButton({ context.startActivity(Intent(context, LocalTransferActivity::class.java)) }) { Text("Yerel paylaşım") }
        }
        FeedbackHistory(feedback, sync, dispatch, onOpen)
        DiagnosticPanel(sync, diagnosticSummary, dispatch, diagnosticDetails)
        CollectionPanel(collection, onCollectionAction)
        UpdatePanel(updates, onUpdateCheck, onUpdateDownload, onUpdateInstall)
    }
}

@Composable
fun RouteScreen(state: PusulaState, now: Long, onOpen: (Editor) -> Unit, onRouteList: () -> Unit, dispatch: (UiCommand) -> Unit, onWorklog: () -> Unit) {
    // The window ends on today and starts 13 days earlier, so it covers 14 days counting both
    // ends.
    val to = LocalDate.parse(PusulaEngine.today(state, now))
    val from = to.minusDays(13)
    // Recomputed only when state or now changes, not on every recomposition.
    val points = remember(state, now) { PusulaEngine.routes(state, from.toString(), to.toString(), now) }
    // A selected point opens the evidence modal below, and closing the modal clears it.
    val selected = remember { mutableStateOf<com.syvarix.pusula.domain.RoutePoint?>(null) }
    Screen {
        SectionTitle("Gelişim", "Rotalar", onRouteList)
        OutlinedButton(onWorklog) { Text("Çalışma günlüğüm") }
        OverviewPanel(overview(state, points, from.toString(), to.toString(), now))
        state.dimensions.forEach { dimension ->
            val days = points.filter { it.dimensionId == dimension.id }.sortedBy { it.day }
            PCard {
                Text(dimension.name, style = MaterialTheme.typography.titleMedium)
                // The first series adds good and life intention. The second adds the five actual
                // parts, so a day with goodActual 2 and badActual -1 (other parts 0) plots an
                // actual of 1.
                RoutePlot(days.map { it.goodIntention + it.lifeIntention }, days.map { it.goodActual + it.badActual + it.recoveryActual + it.promiseActual + it.lifeActual })
                // Only days that have evidence are listed, and tapping one selects it.
                days.filter { it.evidenceIds.isNotEmpty() }.forEach { point ->
                    Text("${point.day} · ${point.evidenceIds.size} kanıt", Modifier.fillMaxWidth().clickable { selected.value = point }, color = muted)
                }
            }
        }
        // Each tap records a new start with a random UUID at the current time.
        SectionTitle("Yeni başlangıçlar", "Başlat") { dispatch(UiCommand.StartRoute(RouteStart(UUID.randomUUID().toString(), now))) }
        state.routeStarts.sortedByDescending { it.startedAt }.forEach { Text(dateTime(state, it.startedAt), color = muted) }
    }
    // The modal gets every event by id, bad effects for active occurrences keyed by their event id
    // (mapNotNull drops events without an effect), and that day's opportunities keyed by id.
    selected.value?.let { point ->
        val active = PusulaEngine.activeEvents(state)
        val content = EvidenceDialogPointContent(
            point, state.events.associateBy { it.id }, state,
            active.filter { it.kind == EventKind.BAD_OCCURRENCE }.mapNotNull { PusulaEngine.badEffect(state, it.id) }.associateBy { it.eventId },
            PusulaEngine.opportunities(state, point.day, now).associateBy { it.id },
        )
        Modal("Kanıtlar", { selected.value = null }) { with(content) { invoke() } }
    }
}

@Composable
fun InsightsScreen(state: PusulaState, now: Long, dispatch: (UiCommand) -> Unit) {
    // A null habit means the whole pattern; the empty option in the list stands for it.
    val habit = rememberSaveable { mutableStateOf<String?>(null) }
    Screen {
        SectionTitle("Olası gelecekler")
        // The mapping runs both ways: null is shown as "" through orEmpty, and choosing "" stores
        // null again through ifEmpty.
        ChoiceList(listOf("" to "Bütün düzen") + state.habits.map { it.id to it.name }, habit.value.orEmpty()) { habit.value = it.ifEmpty { null } }
        PusulaEngine.futureStories(state, now, habit.value).forEach { story ->
            PCard {
                Text(story.title, style = MaterialTheme.typography.titleMedium)
                Text(story.text)
                story.evidence.forEach { Text("• $it", color = muted) }
                story.assumptions.forEach { Text("Varsayım: $it", color = muted) }
            }
        }
        SectionTitle("Azaltmak istediklerin")
        // This list has no archivedAt filter, so archived bad habits are included too.
        state.habits.filter { it.kind == HabitKind.BAD }.forEach { bad ->
            PusulaEngine.badPeriod(state, bad.id, now)?.let { Text("${bad.name}: ${it.count} kez · genelde ${it.usualFrequency} · ${alarmText(it.alarm)}") }
        }
        SectionTitle("Hayat alanları")
        state.lifeAreas.forEach { area ->
            val summary = PusulaEngine.lifeAreaSummary(state, area.id, now)
            Row {
                // When daysSinceContact is null, the suffix is left out. weight(1f) gives the text
                // the rest of the row so the Temas button keeps its place.
                Text("${area.name}: ${summary.actualContacts}/${summary.targetContacts}" + (summary.daysSinceContact?.let { " · son temastan beri $it gün" } ?: ""), Modifier.weight(1f))
                TextButton({ dispatch(UiCommand.Contact(area.id)) }) { Text("Temas") }
            }
        }
    }
}
