/*
 * Root Compose entry point of the app and the small formatting and lookup helpers its screens
 * share. PusulaApp keeps the chosen tab and the open editor, and turns decision, quick-action and
 * assistant launch destinations into tab and editor changes once profiles exist. It shows
 * snackbars for sync, feedback and positive-feedback messages, offers undo for the most recent log
 * entry, and draws the active editor form on top of the scaffold. Commands go out through the
 * controller's dispatch or the suspend save callbacks, and each `...Handled` callback lets the
 * caller clear a destination it has consumed. The top-level functions format timestamps in the
 * profile's zone, name periods and habits, and pick the clock used for projections.
 */
package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.syvarix.pusula.collection.CollectionUiState
import com.syvarix.pusula.data.DiagnosticCategory
import com.syvarix.pusula.domain.CalendarPeriod
import com.syvarix.pusula.domain.DecisionDraft
import com.syvarix.pusula.domain.DecisionGuide
import com.syvarix.pusula.domain.DecisionMessage
import com.syvarix.pusula.domain.DecisionSuggestion
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.updates.UpdateUiState
import com.syvarix.pusula.worklog.WorklogScreen
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Every callback parameter has a default, either a no-op or a route through controller.dispatch,
 * so callers pass only the hooks they need.
 */
@Composable
fun PusulaApp(
    state: PusulaState,
    now: Long,
    controller: PusulaController,
    sync: SyncUiState = SyncUiState(),
    feedback: FeedbackUiState = FeedbackUiState(),
    diagnostics: () -> String = { "Ne oldu / ne öneriyorum?\n\n" },
    positiveFeedback: Flow<PositiveFeedback> = emptyFlow(),
    diagnosticSummary: () -> String = { "" },
    diagnosticDetails: () -> String = diagnosticSummary,
    trackScreen: (DiagnosticCategory) -> Unit = {},
    collection: CollectionUiState = CollectionUiState(),
    collectionAction: (CollectionAction) -> Unit = {},
    updates: UpdateUiState = UpdateUiState(),
    checkUpdates: () -> Unit = {},
    downloadUpdate: () -> Unit = {},
    installUpdate: () -> Unit = {},
    decisionChat: suspend (List<DecisionMessage>) -> DecisionSuggestion = { DecisionGuide.respond(it) },
    saveDecision: suspend (DecisionDraft) -> Unit = { controller.dispatch(UiCommand.SaveDecision(it)) },
    saveCommand: suspend (UiCommand) -> Unit = { controller.dispatch(it) },
    decisionDestination: String? = null,
    decisionLaunchHandled: () -> Unit = {},
    quickDestination: String? = null,
    assistantDestination: String? = null,
    quickLaunchHandled: () -> Unit = {},
    assistantLaunchHandled: () -> Unit = {},
) {
 PusulaTheme {
  // Unlike most state below, the tab uses plain remember rather than rememberSaveable, so it
  // returns to TODAY after activity recreation.
  val tab = remember { mutableStateOf(Tab.TODAY) }
  val selectedFutureSection = rememberSaveable { mutableStateOf("decisions") }
  val worklogOpen = rememberSaveable { mutableStateOf(false) }
  // Re-runs when the tab changes or when profiles first appear. Before onboarding is complete it
  // always reports TODAY, whichever tab is stored. The else branch covers DEVELOPMENT and any
  // other tab value.
  LaunchedEffect(tab.value, state.profiles.isNotEmpty()) {
   trackScreen(
    when {
     !state.onboarding.completed || tab.value == Tab.TODAY -> DiagnosticCategory.TODAY
     tab.value == Tab.ROUTES -> DiagnosticCategory.ROUTES
     tab.value == Tab.FUTURES -> DiagnosticCategory.FUTURES
     tab.value == Tab.LIFE -> DiagnosticCategory.LIFE
     tab.value == Tab.SETTINGS -> DiagnosticCategory.SETTINGS
     else -> DiagnosticCategory.OTHER
    },
   )
  }
  // Holds the editor in plain remembered state. Only history, feedback, decision and decision-chat
  // editors are also mirrored into the saveable flags below, so other editor kinds close on
  // recreation.
  val editor = remember { mutableStateOf<Editor?>(null) }
  val feedbackEditorOpen = rememberSaveable { mutableStateOf(false) }
  val historyHabitId = rememberSaveable { mutableStateOf<String?>(null) }
  val historyEditorOpen = rememberSaveable { mutableStateOf(false) }
  val feedbackPreviousId = rememberSaveable { mutableStateOf<String?>(null) }
  val decisionEditorOpen = rememberSaveable { mutableStateOf(false) }
  val decisionChatOpen = rememberSaveable { mutableStateOf(false) }
  val decisionId = rememberSaveable { mutableStateOf<String?>(null) }
  val decisionQuick = rememberSaveable { mutableStateOf(false) }
  val decisionTitle = rememberSaveable { mutableStateOf("") }
  val decisionReason = rememberSaveable { mutableStateOf("") }
  val decisionAction = rememberSaveable { mutableStateOf("") }
  // Open editors are mirrored into saveable flags so they survive recreation.
  fun openEditor(next: Editor) {
   editor.value = next
   // Every flag is reassigned on each call, so opening one editor kind clears the flags of all the
   // others.
   feedbackEditorOpen.value = next is Editor.Feedback
   historyEditorOpen.value = next == Editor.History || next is Editor.HistoryForHabit
   historyHabitId.value = (next as? Editor.HistoryForHabit)?.habitId
   feedbackPreviousId.value = (next as? Editor.Feedback)?.previous?.id
   decisionEditorOpen.value = next is Editor.Decision
   decisionChatOpen.value = next == Editor.DecisionChat
   (next as? Editor.Decision)?.let {
    // The decision fields are written only for a Decision editor. Otherwise they keep stale
    // values, which are ignored while decisionEditorOpen is false.
    decisionId.value = it.id
    decisionQuick.value = it.quick
    decisionTitle.value = it.title
    decisionReason.value = it.reason
    decisionAction.value = it.action
   }
  }
  // Keying on profiles being non-empty makes a destination that arrives before profiles load wait,
  // then run once they appear. An id with no matching decision falls back to a blank
  // Editor.Decision().
  LaunchedEffect(decisionDestination, state.profiles.isNotEmpty()) {
   if (decisionDestination != null && state.profiles.isNotEmpty()) {
    // The destination names a decision, or "new" for the weekly invitation.
    openEditor(state.decisions.firstOrNull { it.decisionId == decisionDestination }?.let { Editor.Decision(it.decisionId) } ?: Editor.Decision())
    // Moves to LIFE and sets the section ProjectsScreen receives, so the decisions section is the
    // one shown.
    tab.value = Tab.LIFE
    selectedFutureSection.value = "decisions"
    decisionLaunchHandled()
   }
  }
  val snackbar = remember { SnackbarHostState() }
  val accessibility = LocalAccessibilityManager.current
  // Recreated when the accessibility manager changes. When a manager is present, notices stay up
  // for the long duration.
  val showNotice = remember<suspend (String) -> Unit>(accessibility) {
   { message ->
    snackbar.showSnackbar(
     message,
     duration = if (accessibility != null) SnackbarDuration.Long else SnackbarDuration.Short,
    )
   }
  }
  val positiveCelebration = remember { mutableStateOf<PositiveFeedback?>(null) }
  val lifecycleOwner = LocalLifecycleOwner.current
  LaunchedEffect(positiveFeedback, lifecycleOwner) {
   lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
    // Collection runs only while the lifecycle is at least STARTED. showSnackbar suspends until
    // the snackbar is dismissed, so the celebration is set afterwards and the next feedback waits
    // its turn.
    positiveFeedback.collect { feedback ->
     snackbar.showSnackbar(feedback.detail)
     positiveCelebration.value = feedback
    }
   }
  }
  val dispatch = remember(controller) { controller::dispatch }
  // Increments once per assistant launch and is passed to TodayScreen. A repeated assistant
  // destination therefore still produces a new value, and the counter survives recreation.
  val assistantToken = rememberSaveable { mutableStateOf(0) }
  // A pin or launcher shortcut carries a quick-action id. Every quick launch ends on the Today tab.
  LaunchedEffect(quickDestination, state.profiles.isNotEmpty()) {
   if (quickDestination != null && state.profiles.isNotEmpty()) {
    // The quick action may dispatch commands or open an editor through the callback before the tab
    // is forced to TODAY.
    performQuickAction(quickDestination, state, now, dispatch) { openEditor(it) }
    tab.value = Tab.TODAY
    quickLaunchHandled()
   }
  }
  LaunchedEffect(assistantDestination, state.profiles.isNotEmpty()) {
   if (assistantDestination != null && state.profiles.isNotEmpty()) {
    tab.value = Tab.TODAY
    assistantToken.value++
    assistantLaunchHandled()
   }
  }
  // Keyed on the message text, so the same message repeated back to back is not shown again until
  // it changes.
  LaunchedEffect(sync.message) {
   sync.message?.let { showNotice(it) }
  }
  LaunchedEffect(feedback.message) {
   feedback.message?.let { showNotice(it) }
  }
  // Picks the newest good completion, bad occurrence or bad avoidance that no cancellation points
  // at. Example: good at 1000, bad at 2000, and a cancellation of the bad event gives the good
  // event at 1000.
  val latestBad = remember(state.events) {
   val cancelledIds = state.events
    .filter { it.kind == EventKind.CANCELLATION || it.kind == EventKind.HISTORY_CANCELLATION }
    .mapNotNull { it.cancelledEventId }
    .toSet()
   state.events
    .filter { it.kind == EventKind.GOOD_COMPLETION || it.kind == EventKind.BAD_OCCURRENCE || it.kind == EventKind.BAD_AVOIDANCE }
    .filterNot { it.id in cancelledIds }
    .maxByOrNull { it.occurredAt }
  }
  // The window allows events up to 1.5 s ahead of now and under 10 s old. Example: occurredAt 5000
  // shows the bar at now 14_999 (difference 9999) and hides it at now 15_000. It depends on
  // recomposition with a fresh now to disappear.
  val undoEvent = latestBad?.takeIf { now - it.occurredAt in -1500L until 10_000L }
  Scaffold(
   containerColor = night,
   bottomBar = {
    if (state.onboarding.completed) {
     NavigationBar(containerColor = Color(0xFF070C12), contentColor = text) {
      Tab.values().forEach { item ->
       NavigationBarItem(
        selected = tab.value == item,
        onClick = { tab.value = item },
        icon = { NavIcon(item.icon, tab.value == item) },
        label = { Text(item.title, style = MaterialTheme.typography.labelSmall, maxLines = 1) },
        alwaysShowLabel = true,
        colors = NavigationBarItemDefaults.colors(
         selectedIconColor = bg,
         selectedTextColor = text,
         indicatorColor = sage,
         unselectedIconColor = muted,
         unselectedTextColor = muted,
        ),
       )
      }
     }
    }
   },
  ) { padding ->
   Box(Modifier.fillMaxSize().padding(padding)) {
    // Branch order matters: onboarding comes first, then an empty-profile screen, then the tab.
    // FUTURES and any other unlisted tab fall through to InsightsScreen.
    when {
     !state.onboarding.completed -> OnboardingScreen(state.onboarding, dispatch)
     state.profiles.isEmpty() -> EmptyScreen(dispatch)
     tab.value == Tab.TODAY -> TodayScreen(state, now, dispatch, { openEditor(it) }, assistantToken.value)
     tab.value == Tab.ROUTES -> BehaviorsScreen(
      state = state,
      now = now,
      onTodayLog = dispatch,
      onOpen = ::openEditor,
      onInsights = { tab.value = Tab.FUTURES },
      syncState = sync,
     )
     tab.value == Tab.LIFE -> ProjectsScreen(
      state = state,
      now = now,
      onOpen = ::openEditor,
      dispatch = dispatch,
      selectedSection = selectedFutureSection.value,
      onSectionShown = { selectedFutureSection.value = it },
      onDecisionChat = { openEditor(Editor.DecisionChat) },
     )
     tab.value == Tab.SETTINGS -> SettingsScreen(
      state = state,
      now = now,
      dispatch = dispatch,
      onOpen = ::openEditor,
      sync = sync,
      feedback = feedback,
      diagnosticSummary = diagnosticSummary,
      diagnosticDetails = diagnosticDetails,
      updates = updates,
      onUpdateCheck = checkUpdates,
      onUpdateDownload = downloadUpdate,
      onUpdateInstall = installUpdate,
      collection = collection,
      onCollectionAction = collectionAction,
     )
     // DEVELOPMENT shows RouteScreen unless the saveable worklog flag is set. The worklog's close
     // callback clears that flag.
     tab.value == Tab.DEVELOPMENT -> if (worklogOpen.value) WorklogScreen { worklogOpen.value = false } else RouteScreen(
      state = state,
      now = now,
      onOpen = ::openEditor,
      onRouteList = { tab.value = Tab.ROUTES },
      dispatch = dispatch,
      onWorklog = { worklogOpen.value = true },
     )
     else -> InsightsScreen(state, now, dispatch)
    }
    if (undoEvent != null) {
     val event = undoEvent
     val kind = habitName(state, event.habitId)
     UndoBar(
      "$kind kaydedildi",
      {
       // Undoing cancels the event by id, which drops it from latestBad and hides this bar.
       dispatch(UiCommand.UndoBad(event.id))
      },
      Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
     )
    }
    // Placed after UndoBar in the Box, so snackbars draw above the undo bar.
    SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    val celebration = positiveCelebration.value
    if (celebration != null) {
     // The celebration clears itself through the callback, so each positive feedback is shown
     // once.
     OnceOnlyPositiveCelebration(celebration) { positiveCelebration.value = null }
    }
   }
  }
  // The saveable flags take precedence over editor.value, checked in order: history, feedback,
  // decision, chat. After recreation, forms are rebuilt from them. A feedback report id not found
  // in feedback.reports yields Feedback(null).
  val activeEditor = when {
   historyEditorOpen.value -> historyHabitId.value?.let { Editor.HistoryForHabit(it) } ?: Editor.History
   feedbackEditorOpen.value -> Editor.Feedback(feedback.reports.firstOrNull { it.id == feedbackPreviousId.value })
   decisionEditorOpen.value -> Editor.Decision(
    decisionId.value,
    decisionQuick.value,
    decisionTitle.value,
    decisionReason.value,
    decisionAction.value,
   )
   decisionChatOpen.value -> Editor.DecisionChat
   else -> editor.value
  }
  if (activeEditor != null) {
   // Closing resets editor and every open flag. historyHabitId and the decision fields are left as
   // they are, because they are read only while their flag is true and openEditor rewrites them.
   val closeEditor = remember(historyEditorOpen, feedbackEditorOpen, feedbackPreviousId, decisionEditorOpen, decisionChatOpen) {
    {
     editor.value = null
     historyEditorOpen.value = false
     feedbackEditorOpen.value = false
     feedbackPreviousId.value = null
     decisionEditorOpen.value = false
     decisionChatOpen.value = false
    }
   }
   when (val item = activeEditor) {
    null -> Unit
    Editor.History -> HistoryForm(state, now, saveCommand, closeEditor)
    is Editor.HistoryForHabit -> HistoryForm(state, now, saveCommand, closeEditor, item.habitId)
    Editor.SingleBehavior -> SingleBehaviorForm(state, dispatch, closeEditor)
    Editor.Profile -> ProfileForm(state, now, dispatch, closeEditor)
    is Editor.Good -> GoodHabitForm(state, item.habit, now, dispatch, closeEditor)
    is Editor.Bad -> BadHabitForm(state, item.habit, now, dispatch, closeEditor)
    is Editor.DimensionEditor -> DimensionForm(item.dimension, dispatch, closeEditor)
    is Editor.Rule -> RuleForm(state, item.rule, now, dispatch, closeEditor)
    is Editor.Area -> LifeAreaForm(state, item.area, now, dispatch, closeEditor)
    Editor.ProjectEditor -> ProjectForm(now, dispatch, closeEditor)
    is Editor.Progress -> ProgressForm(item.project, now, dispatch, closeEditor)
    is Editor.Feedback -> FeedbackForm(now, sync, feedback, diagnostics, item.previous, dispatch, closeEditor)
    Editor.DecisionChat -> DecisionChatForm(decisionChat, ::openEditor, closeEditor)
    is Editor.Decision -> key(item) {
     DecisionForm(state, item, saveDecision, closeEditor)
    }
   }
  }
 }
}

/**
 * Static intro with a single start button. Vertical scrolling keeps the centred content reachable
 * on short screens.
 */
@Composable
internal fun WelcomeScreen(modifier: Modifier, onStart: () -> Unit) {
 Column(
  modifier.fillMaxSize().padding(30.dp).verticalScroll(rememberScrollState()),
  verticalArrangement = Arrangement.Center,
 ) {
  Label("KENDİ HAYATINA DÖN", sage)
  Spacer(Modifier.height(22.dp))
  Text("Pusula", style = MaterialTheme.typography.headlineLarge)
  Spacer(Modifier.height(12.dp))
  Text("Niyetin bir yön.\nDavranışın bir iz.", style = MaterialTheme.typography.headlineMedium)
  Spacer(Modifier.height(26.dp))
  Text("Sürdürmek istediklerin, azaltmak istediklerin ve özlediğin hayat alanları. Her biri kendi rotasında görünür olsun.", color = muted)
  Spacer(Modifier.height(28.dp))
  PCard {
   Seal(4, 5, sage, sage.copy(alpha = 0.2f))
   Spacer(Modifier.width(14.dp))
   Column {
    Text("Başlamak için bir planın yok.", style = MaterialTheme.typography.titleMedium)
    Text("Bir kez dokun, yol kurulmaya başlasın.", color = muted)
   }
  }
  Spacer(Modifier.height(28.dp))
  Button(onStart, Modifier.fillMaxWidth().height(54.dp)) { Text("Başla", fontWeight = FontWeight.Bold) }
 }
}

/**
 * ZoneId.of throws on a missing or invalid zone id, so runCatching falls back to Europe/Istanbul.
 */
fun zone(state: PusulaState): ZoneId = runCatching { ZoneId.of(state.profile.timeZone) }.getOrDefault(ZoneId.of("Europe/Istanbul"))

/**
 * Formats as day, abbreviated Turkish month name and 24-hour time in the profile zone.
 */
fun dateTime(state: PusulaState, timestamp: Long): String = Instant.ofEpochMilli(timestamp)
 .atZone(zone(state))
 .format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("tr", "TR")))

/**
 * Uses the profile zone, but unlike dateTime it passes no explicit locale.
 */
fun clockTime(state: PusulaState, timestamp: Long): String = Instant.ofEpochMilli(timestamp)
 .atZone(zone(state))
 .format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Exhaustive over CalendarPeriod, so adding a period forces a new label here and in periodUnit.
 */
fun periodName(period: CalendarPeriod): String = when (period) {
 CalendarPeriod.DAY -> "Gün"
 CalendarPeriod.WEEK -> "Hafta"
 CalendarPeriod.MONTH -> "Ay"
}

fun periodUnit(period: CalendarPeriod): String = when (period) {
 CalendarPeriod.DAY -> "günde"
 CalendarPeriod.WEEK -> "haftada"
 CalendarPeriod.MONTH -> "ayda"
}

/**
 * Returns the fallback label both for a null id and for an id with no matching habit.
 */
fun habitName(state: PusulaState, id: String?): String = state.habits.firstOrNull { it.id == id }?.name ?: "Davranış"

/**
 * Returns the latest timestamp from the listed sources that lies in (now, now + 1500], or now if
 * none does. Example: now 10_000 with an event at 10_800 and a rule at 11_200 gives 11_200, and an
 * item at 11_600 is ignored. This matches the 1.5 s forward slack in the undo window.
 */
fun projectionClock(state: PusulaState, now: Long): Long = (
 sequenceOf(state.profile.trackingStartedAt) +
  state.habits.asSequence().map { it.createdAt } +
  state.events.asSequence().map { it.occurredAt } +
  state.badHabitVersions.asSequence().map { it.effectiveAt } +
  state.rules.asSequence().map { it.effectiveAt } +
  state.lifeAreas.asSequence().map { it.trackedSince } +
  state.progress.asSequence().map { it.occurredAt } +
  state.routeStarts.asSequence().map { it.startedAt }
 )
 .filter { it > now && it <= now + 1_500L }
 .maxOrNull()
 ?: now
