/*
 * Owns the database, the connection settings, the feedback service and the chat client, and
 * publishes state, load, sync, feedback and celebration flows. A collector started in init replays
 * the full record list into PusulaState on every database change. On the first emission it logs
 * the loaded records to diagnostics with loading set, then marks the repository loaded. dispatch
 * wraps each command in diagnostics entries. execute answers service commands directly and passes
 * the rest to record. record holds a mutex, reads all stored records, builds new ones against the
 * state they give, and checks by replay before inserting. After the insert it publishes the new
 * state, reschedules reminders and queues a sync.
 */
package com.syvarix.pusula.data

import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.BehaviorEvent
import com.syvarix.pusula.domain.DecisionDraft
import com.syvarix.pusula.domain.DecisionMessage
import com.syvarix.pusula.domain.DecisionSuggestion
import com.syvarix.pusula.domain.Decisions
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.reminders.DecisionNotifications
import com.syvarix.pusula.reminders.ReminderScheduler
import com.syvarix.pusula.ui.FeedbackUiState
import com.syvarix.pusula.ui.PositiveFeedback
import com.syvarix.pusula.ui.SyncUiState
import com.syvarix.pusula.ui.UiCommand
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Joins the stored records, the engine and the services: every command is checked by
 * PusulaEngine or Decisions, stored as new records, and the state is replayed from them.
 */
class PusulaRepository(private val app: PusulaApplication, scope: CoroutineScope) {
    /**
     * PusulaDatabase.open builds a new database for each repository.
     */
    internal val db = PusulaDatabase.open(app)
    private val connection = PrivateConnection(app)
    private val feedback = FeedbackService(app, db, connection, scope)
    private val chat = DecisionChatClient(connection)
    /**
     * Serializes record, so two commands never build on the same stored list and both get stored.
     */
    private val gate = Mutex()
    internal val diagnostics get() = app.diagnostics

    private val mutableState = MutableStateFlow(PusulaState())
    val state: StateFlow<PusulaState> = mutableState
    private val mutableLoaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = mutableLoaded
    private val mutableSync = MutableStateFlow(SyncUiState(diagnosticsEnabled = app.diagnostics.enabled))
    val syncUi: StateFlow<SyncUiState> = mutableSync
    val feedbackUi: StateFlow<FeedbackUiState> = feedback.ui
    /**
     * With no collector an emission is dropped. Up to 8 can wait for a slow collector, and beyond
     * that tryEmit fails without suspending.
     */
    private val positive = MutableSharedFlow<PositiveFeedback>(extraBufferCapacity = 8)
    val positiveFeedback: Flow<PositiveFeedback> = positive.asSharedFlow()

    init {
        // The collector lives as long as the given scope and runs once per database change.
        scope.launch {
            var first = true
            db.records().observe().collect { records ->
                mutableState.value = RecordCodec.state(records)
                if (first) {
                    // Loading only numbers the entities; it logs no commits.
                    diagnostics.committed(records, loading = true)
                    first = false
                    mutableLoaded.value = true
                }
                // Re-counting after each change keeps the pending count in step with the stored
                // records.
                refreshSync()
            }
        }
        refreshPermissions()
    }

    /** The state as stored now, read from the database rather than the last emission. */
    suspend fun snapshot(): PusulaState = RecordCodec.state(db.records().all())

    fun report(message: String) = mutableSync.update { it.copy(message = message) }

    fun refreshPermissions() = mutableSync.update { it.copy(notificationsAllowed = ReminderScheduler.notificationsAllowed(app)) }

    suspend fun askDecision(messages: List<DecisionMessage>): DecisionSuggestion = chat.ask(messages)

    suspend fun saveDecision(draft: DecisionDraft) = dispatch(UiCommand.SaveDecision(draft))

    suspend fun saveCommand(command: UiCommand) = dispatch(command)

    suspend fun sendFeedback() = feedback.flush()

    /**
     * busy is cleared in finally, so it resets after success, failure and cancellation alike.
     */
    suspend fun synchronize() {
        mutableSync.update { it.copy(busy = true) }
        try {
            SyncClient(db, connection).synchronize()
            refreshSync(message = "Senkronizasyon tamamlandı.")
        } catch (error: Exception) {
            // Cancellation is rethrown without posting an error message; other failures are shown
            // and then rethrown to the caller.
            if (error is CancellationException) throw error
            refreshSync(message = error.message ?: "Senkronizasyon yapılamadı; yerel kayıtların korundu.", error = true)
            throw error
        } finally {
            mutableSync.update { it.copy(busy = false) }
        }
    }

    private suspend fun refreshSync(message: String? = null, error: Boolean = false) {
        val pending = db.records().pending().size
        // A missing or non-numeric last_success value becomes null.
        val last = db.records().metadata("last_success")?.toLongOrNull()
        mutableSync.update {
            // When message is null, the old message and lastErrorGeneric are kept. An error sets
            // lastErrorGeneric to the message; a non-error message clears it. So a successful
            // synchronize leaves lastErrorGeneric null.
            it.copy(
                endpoint = connection.endpoint,
                configured = connection.configured,
                pendingCount = pending,
                lastSuccessAt = last,
                message = message ?: it.message,
                lastErrorGeneric = if (error) message else if (message != null) null else it.lastErrorGeneric,
                diagnosticsEnabled = diagnostics.enabled,
            )
        }
    }

    /**
     * Runs one command. Failures are recorded in diagnostics and rethrown, so the caller shows
     * the engine's own message.
     */
    suspend fun dispatch(command: UiCommand) {
        val trace = diagnostics.newTrace()
        val start = System.nanoTime()
        // The OPEN entry is written before execution, so a command that never returns still leaves
        // a trace.
        diagnostics.recordCommand(command, DiagnosticOutcome.OPEN, trace)
        try {
            execute(command, trace)
            // The duration uses integer division: 2_500_000 ns gives 2 ms.
            diagnostics.recordCommand(command, DiagnosticOutcome.SUCCESS, trace, durationMs = (System.nanoTime() - start) / 1_000_000)
        } catch (error: Exception) {
            // Cancellation is logged as CANCELLED rather than ERROR, and both are rethrown.
            val outcome = if (error is CancellationException) DiagnosticOutcome.CANCELLED else DiagnosticOutcome.ERROR
            diagnostics.recordCommand(command, outcome, trace, error, (System.nanoTime() - start) / 1_000_000)
            throw error
        }
    }

    private suspend fun execute(command: UiCommand, trace: Long) {
        // Service, settings and notification commands are handled here without the lock; every
        // other command becomes stored records.
        when (command) {
            is UiCommand.SubmitFeedback -> try {
                feedback.save(command.draft)
            } catch (error: Exception) {
                // The draft is marked failed only on a real error, not when the caller was
                // cancelled.
                if (error !is CancellationException) feedback.saveFailed(command.draft.id)
                throw error
            }
            UiCommand.RefreshFeedback -> feedback.refresh()
            is UiCommand.RetryFeedback -> feedback.retry(command.id)
            is UiCommand.SetDiagnostics -> {
                diagnostics.setEnabled(command.enabled)
                mutableSync.update { it.copy(diagnosticsEnabled = command.enabled) }
            }
            UiCommand.ClearDiagnostics -> {
                diagnostics.clear()
                report("Yerel tanılama kayıtları silindi.")
            }
            UiCommand.SyncNow -> {
                // Throws IllegalStateException before anything is queued when no server is
                // configured. Otherwise the command only queues the sync work.
                check(connection.configured) { "Önce kendi sunucunu ve erişim anahtarını tanımla." }
                BackgroundTasks.enqueueSync(app)
                report("Senkronizasyon sıraya alındı.")
            }
            is UiCommand.ConfigureSync -> {
                // A blank endpoint switches to local-only mode, and the message below reads
                // localOnly after the save.
                connection.save(command.endpoint, command.token)
                BackgroundTasks.initialize(app)
                refreshSync(message = if (connection.localOnly) "Yalnız yerel mod açık; veriler cihazda kalır." else "Sunucu bağlantısı kaydedildi.")
            }
            UiCommand.RequestNotifications -> refreshPermissions()
            is UiCommand.DecisionReminders -> {
                DecisionNotifications.enable(app, command.enabled)
                // Reminders are rescheduled from a fresh database read, not from the last emitted
                // state.
                DecisionNotifications.schedule(app, snapshot())
            }
            else -> record(command, trace)
        }
    }

    /** Builds the records of a state-changing command against the stored state and saves them. */
    private suspend fun record(command: UiCommand, trace: Long) = gate.withLock {
        // Read once under the lock: the state before, and the base the new records replay on.
        val stored = db.records().all()
        // before is the state the engine validates each command against.
        val before = RecordCodec.state(stored)
        val now = System.currentTimeMillis()
        // now and id are shared by every record this command produces.
        val id = UUID.randomUUID().toString()
        var celebration: PositiveFeedback? = null
        val records = when (command) {
            is UiCommand.RecordGood -> listOf(event(PusulaEngine.createGoodCompletion(before, command.habitId, now, id), now))
            is UiCommand.Complete -> {
                // Only an opportunity that is OPEN for today's date qualifies; any other status or
                // id throws before anything is stored.
                val opportunity = PusulaEngine.opportunities(before, PusulaEngine.today(before, now), now)
                    .firstOrNull { it.id == command.opportunityId && it.status == OpportunityStatus.OPEN }
                    ?: throw IllegalArgumentException("Şu anda açık bir fırsat yok; geçmiş görev tamamlanamaz.")
                listOf(event(PusulaEngine.createGoodCompletion(before, opportunity.habitId, now, id, opportunity.id), now))
            }
            is UiCommand.RecordBad -> listOf(event(PusulaEngine.createBadOccurrence(before, command.habitId, now, id, command.note), now))
            is UiCommand.RecordAvoidance -> listOf(event(PusulaEngine.createAvoidance(before, command.habitId, now, id, command.note), now))
            is UiCommand.UndoBad -> listOf(event(PusulaEngine.createCancellation(before, command.eventId, now, id), now))
            is UiCommand.StartRoute -> listOf(RecordCodec.record("route_start", command.start, now))
            is UiCommand.Recover -> listOf(event(PusulaEngine.createRecovery(before, command.stepId, command.triggerEventId, now, id), now))
            is UiCommand.Contact -> listOf(event(PusulaEngine.createLifeContact(before, command.areaId, now, id), now))
            is UiCommand.AddHistorical -> listOf(
                event(
                    PusulaEngine.createHistoricalEvent(
                        before, command.kind, command.targetId, command.occurredAt, now, command.requestId,
                        command.reason, command.title, command.score, command.dimensions,
                    ),
                    now,
                ),
            )
            is UiCommand.CorrectHistorical -> PusulaEngine.correctHistoricalEvent(
                before, command.eventId, command.occurredAt, now, command.requestId, command.reason,
            ).map { event(it, now) }
            is UiCommand.CancelHistorical -> listOf(event(PusulaEngine.cancelHistoricalEvent(before, command.eventId, now, id, command.reason), now))
            is UiCommand.ArchiveHabit -> {
                // Archiving writes a new habit record with archivedAt set, and the replay picks it
                // up.
                val habit = before.habits.firstOrNull { it.id == command.habitId }
                    ?: throw IllegalArgumentException("Alışkanlık bulunamadı.")
                listOf(RecordCodec.record("habit", habit.copy(archivedAt = now), now))
            }
            is UiCommand.SaveProfile -> listOf(RecordCodec.record("profile", command.profile, now))
            is UiCommand.SaveDecision -> {
                val entry = Decisions.save(before, command.draft, now, id)
                // Decided against the state before this entry: only the first resolution counts.
                if (Decisions.shouldCelebrate(before, entry)) celebration = PositiveFeedback(entry.id, "Karar kapandı: ${entry.title}")
                listOf(RecordCodec.record("decision", entry, now))
            }
            is UiCommand.AddProgress -> listOf(RecordCodec.record("progress", command.progress, now))
            is UiCommand.Reflect -> listOf(
                event(PusulaEngine.reflect(before, command.eventId, command.note, command.revisit, command.cost, command.alternative), now),
            )
            is UiCommand.SaveDimension -> listOf(RecordCodec.record("dimension", command.dimension, now))
            is UiCommand.SaveLifeArea -> listOf(RecordCodec.record("life_area", command.area, now))
            is UiCommand.SaveRule -> {
                // Validation throws before any record is built, so an invalid rule stores nothing.
                PusulaEngine.validateRule(command.rule)
                listOf(RecordCodec.record("rule", command.rule, now))
            }
            is UiCommand.SaveProject -> listOf(RecordCodec.record("project", command.project, now))
            is UiCommand.SaveGoodHabit -> {
                // The habit and its schedule are stored together in one insert.
                PusulaEngine.validateSchedule(command.schedule)
                listOf(RecordCodec.record("habit", command.habit, now), RecordCodec.record("schedule", command.schedule, now))
            }
            is UiCommand.SaveBadHabit -> {
                PusulaEngine.validateBadVersion(command.version)
                // listOfNotNull drops the recovery-step record when the command carries none.
                val saved = listOfNotNull(
                    RecordCodec.record("habit", command.habit, now),
                    RecordCodec.record("bad_config", command.version, now),
                    command.recovery?.let { RecordCodec.record("recovery_step", it, now) },
                )
                // The first occurrence is checked against a replay that already includes the new
                // habit records, because before may not contain the habit yet.
                if (command.recordFirst) {
                    val after = RecordCodec.state(stored + saved)
                    saved + event(PusulaEngine.createBadOccurrence(after, command.habit.id, now, id), now)
                } else saved
            }
            is UiCommand.RecordSingleBehavior -> listOf(
                event(PusulaEngine.createSingleBehavior(before, command.title, command.score, command.dimensions, command.note, now, id), now),
            )
            else -> throw IllegalArgumentException("Bu işlem desteklenmiyor.")
        }
        // The new state must replay before anything is stored.
        val next = RecordCodec.state(stored + records)
        db.records().insert(records)
        val ids = records.map { it.id }.toSet()
        // Rereads the rows with the new ids so diagnostics gets them as stored. An earlier row
        // with one of these ids matches as well.
        diagnostics.committed(db.records().all().filter { it.id in ids }, trace)
        // The state is published right away; the observe collector later replays the same records
        // and overwrites it.
        mutableState.value = next
        // tryEmit never suspends, so the lock is not held while waiting for a collector.
        celebration?.let { positive.tryEmit(it) }
        ReminderScheduler.schedule(app, next)
        // Sync is queued only when a server is configured; in local-only mode records stay pending
        // on the device.
        if (connection.configured) BackgroundTasks.enqueueSync(app)
    }

    /**
     * Wraps an engine event as a stored record of kind "event".
     */
    private fun event(event: BehaviorEvent, now: Long) = RecordCodec.record("event", event, now)
}
