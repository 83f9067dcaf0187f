/*
 * Keeps a local, layered log of app operations in private storage and builds text reports from it.
 * Callers report events through record, measure, measureBlocking, recordCommand, committed and
 * previousExits, and all of them end in append, which puts each event in a usage, system or crash
 * layer. Usage and system events sit in a cached in-memory state that one background thread writes
 * to the technical file about a second after the first unsaved change. Crash events go straight to
 * their own file. committed also keeps a persistent index that gives source records stable
 * numbers, so log events can point at entities by number. The methods that touch the cached state
 * are synchronized on the instance, and the enabled flag gates all recording.
 */
package com.syvarix.pusula.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.util.AtomicFile
import com.syvarix.pusula.ui.UiCommand
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class PrivateDiagnostics(context: Context) {
    /**
     * Holds the enabled flag, the last_exit timestamp that previousExits compares against, and the
     * next_entity counter used for index numbering.
     */
    private val preferences = context.getSharedPreferences("private_diagnostics", Context.MODE_PRIVATE)
    private val directory = File(context.noBackupFilesDir, "diagnostics-v2").apply { mkdirs() }
    private val technical = EncryptedLogFile(directory, "technical.bin")
    private val crash = EncryptedLogFile(directory, "crash.bin")
    private val core = EncryptedLogFile(directory, "core.bin")
    /**
     * Nothing here reads this file. It is only deleted, on every normal append and in clear.
     */
    private val legacy = AtomicFile(File(context.filesDir, "diagnostics-v1.json"))
    private val json = Json { encodeDefaults = true }
    /**
     * On API 28 and later the long version code is narrowed to Int, so every event carries the
     * same type either way.
     */
    private val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).let {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) it.longVersionCode.toInt() else @Suppress("DEPRECATION") it.versionCode
    }
    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the session id is never negative. clear
     * picks a new one.
     */
    private var session = UUID.randomUUID().leastSignificantBits and Long.MAX_VALUE
    /**
     * Starts at 0, and newTrace increments it before returning, so the first trace handed out is
     * 1.
     */
    private var traceCounter = 0L
    /**
     * A single daemon thread runs the delayed flushes, so scheduled writes never run in parallel
     * with each other.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor { Thread(it, "pusula-diagnostics").apply { isDaemon = true } }
    /**
     * Holds at most one scheduled flush. append schedules one only while this is null.
     */
    private var pendingWrite: ScheduledFuture<*>? = null
    /**
     * Null until loadState or clear fills it. After that it is the source of truth for usage and
     * system events.
     */
    private var state: LayeredLogState? = null
    private var index: CoreLogIndex? = null
    /**
     * Sticky: once set, every report carries a warning line until clear resets it.
     */
    private var storageFailed = false
    /**
     * Set when the crash file exists but could not be read or decoded. It stops append and summary
     * from overwriting that file.
     */
    private var crashReadFailed = false

    /**
     * Defaults to true when the preference has never been written.
     */
    val enabled get() = preferences.getBoolean("enabled", true)

    @Synchronized
    fun newTrace(): Long {
        traceCounter += 1
        return traceCounter
    }

    @Synchronized
    fun setEnabled(value: Boolean) {
        // last_exit moves only when the value actually flips. Exits from before the change are
        // then skipped by previousExits.
        val wasEnabled = enabled
        // check throws IllegalStateException if the commit fails, and clear is not reached in that
        // case.
        check(
            preferences.edit()
                .putBoolean("enabled", value)
                .apply { if (value != wasEnabled) putLong("last_exit", System.currentTimeMillis()) }
                .commit(),
        )
        if (!value) clear()
    }

    @Synchronized
    fun clear() {
        // Cancelling first keeps a queued flush from rewriting the technical file right after it
        // is deleted. Passing false leaves a flush that is already running uninterrupted.
        pendingWrite?.cancel(false)
        pendingWrite = null
        technical.delete()
        crash.delete()
        core.delete()
        legacy.delete()
        // Moving last_exit to now means exits from before the wipe are never reported afterwards.
        preferences.edit().putLong("last_exit", System.currentTimeMillis()).commit()
        state = LayeredLogState()
        // next_entity is read but not reset, so entity numbers keep counting upward across clears.
        index = CoreLogIndex(preferences.getLong("next_entity", 1L))
        session = UUID.randomUUID().leastSignificantBits and Long.MAX_VALUE
        traceCounter = 0L
        storageFailed = false
    }

    /**
     * Reads the technical file only on a cache miss. A missing file gives an empty state, and
     * decode errors propagate to the caller.
     */
    private fun loadState(): LayeredLogState = state ?: (technical.read()?.toString(Charsets.UTF_8)
        ?.let { json.decodeFromString(LayeredLogState.serializer(), it) } ?: LayeredLogState()).also { state = it }

    /**
     * Same lazy pattern as loadState. With no core file, numbering starts from the persisted
     * next_entity counter.
     */
    private fun loadIndex(): CoreLogIndex = index ?: (core.read()?.toString(Charsets.UTF_8)
        ?.let { json.decodeFromString(CoreLogIndex.serializer(), it) } ?: CoreLogIndex(preferences.getLong("next_entity", 1L))).also { index = it }

    /**
     * Swallows any Exception so diagnostics never break the caller. It only marks storageFailed.
     */
    private fun safely(action: () -> Unit) {
        try { action() } catch (_: Exception) { storageFailed = true }
    }

    @Synchronized
    fun flush() {
        pendingWrite?.cancel(false)
        pendingWrite = null
        // When disabled, the pending write is still cancelled but nothing is written.
        if (!enabled) return
        safely {
            state?.let { persist(it) }
        }
    }

    private fun persist(value: LayeredLogState) {
        // Retention runs first, then size trimming, so the 4 MiB cap applies to events that
        // already passed retention.
        val retained = LayeredLogPolicy.retain(value.events, System.currentTimeMillis()).toMutableList()
        var next = value.copy(events = retained.toList())
        var bytes = json.encodeToString(LayeredLogState.serializer(), next).toByteArray(Charsets.UTF_8)
        // Drop the oldest events until the technical file fits into 4 MiB.
        while (bytes.size > 4 * 1024 * 1024 && retained.isNotEmpty()) {
            retained.removeAt(0)
            next = next.copy(events = retained.toList())
            bytes = json.encodeToString(LayeredLogState.serializer(), next).toByteArray(Charsets.UTF_8)
        }
        // If even an empty event list exceeds the cap, the loop stops and that encoding is written
        // anyway.
        technical.write(bytes)
        // The trimmed state replaces the cache, so events dropped for size are gone from memory
        // too.
        state = next
    }

    suspend fun <T> measure(
        category: DiagnosticCategory,
        operation: LogOperation,
        action: suspend () -> T,
    ): T {
        // Every OPEN/SUCCESS/ERROR event of one call shares this trace, so they can be matched
        // later. The action itself runs outside the lock.
        val trace = newTrace()
        val start = System.nanoTime()
        record(category, DiagnosticOutcome.OPEN, operation = operation, trace = trace)
        return try {
            // Duration is whole milliseconds from the monotonic clock. For example, 2_500_000_000
            // ns becomes 2500 ms.
            action().also { record(category, DiagnosticOutcome.SUCCESS, durationMs = (System.nanoTime() - start) / 1_000_000, operation = operation, trace = trace) }
        } catch (error: Exception) {
            record(
                category,
                if (error is CancellationException) DiagnosticOutcome.CANCELLED else DiagnosticOutcome.ERROR,
                error,
                (System.nanoTime() - start) / 1_000_000,
                operation,
                trace,
            )
            // The original exception is rethrown after logging, so callers see the same failure.
            throw error
        }
    }

    /**
     * Same flow as measure for a non-suspending action.
     */
    fun <T> measureBlocking(
        category: DiagnosticCategory,
        operation: LogOperation,
        action: () -> T,
    ): T {
        val trace = newTrace()
        val start = System.nanoTime()
        record(category, DiagnosticOutcome.OPEN, operation = operation, trace = trace)
        return try {
            action().also { record(category, DiagnosticOutcome.SUCCESS, durationMs = (System.nanoTime() - start) / 1_000_000, operation = operation, trace = trace) }
        } catch (error: Exception) {
            record(
                category,
                if (error is CancellationException) DiagnosticOutcome.CANCELLED else DiagnosticOutcome.ERROR,
                error,
                (System.nanoTime() - start) / 1_000_000,
                operation,
                trace,
            )
            throw error
        }
    }

    fun previousExits(context: Context) {
        // ApplicationExitInfo needs API 30, so older devices skip this silently.
        if (!enabled || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return
        safely {
            val last = preferences.getLong("last_exit", 0)
            // A null package name and pid 0 ask for this app's own recent exits, at most 8. Only
            // exits newer than last_exit survive, oldest first.
            val reasons = context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(null, 0, 8)
                .filter { it.timestamp > last }
                .sortedBy { it.timestamp }
            reasons.forEach {
                // Only crash, native crash and ANR exits become CRASH events. Other reasons are
                // skipped but still move last_exit forward.
                val operation = when (it.reason) {
                    ApplicationExitInfo.REASON_CRASH -> LogOperation.PREVIOUS_CRASH
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> LogOperation.PREVIOUS_NATIVE_CRASH
                    ApplicationExitInfo.REASON_ANR -> LogOperation.PREVIOUS_ANR
                    else -> return@forEach
                }
                record(DiagnosticCategory.APP, DiagnosticOutcome.CRASH, operation = operation)
            }
            // Storing the newest timestamp seen means each exit is reported once, even across
            // restarts.
            reasons.lastOrNull()?.timestamp?.let { preferences.edit().putLong("last_exit", it).commit() }
        }
    }

    @Synchronized
    fun committed(records: List<StoredRecord>, trace: Long = 0L, loading: Boolean = false) {
        // A null-free, empty batch is a no-op, and nothing is written while disabled.
        if (!enabled || records.isEmpty()) return
        safely {
            val current = loadIndex()
            // Takes the larger counter in case the preference moved ahead of the core file, for
            // example after a core write failed.
            val existing = current.copy(nextNumber = maxOf(current.nextNumber, preferences.getLong("next_entity", 1L)))
            val payloads = LinkedHashMap<Pair<LogEntityKind, String>, JsonObject>()
            // Records are bound in localOrder. Unknown kinds, payloads that are not JSON objects,
            // and payloads without the id field are dropped.
            val bindings = records.sortedBy { it.localOrder }.mapNotNull { record ->
                val kind = when (record.kind) {
                    "life_area" -> LogEntityKind.LIFE_AREA
                    "bad_config" -> LogEntityKind.BAD_CONFIG
                    "habit" -> LogEntityKind.HABIT
                    "rule" -> LogEntityKind.RULE
                    "schedule" -> LogEntityKind.SCHEDULE
                    "event" -> LogEntityKind.EVENT
                    "project" -> LogEntityKind.PROJECT
                    "progress" -> LogEntityKind.PROGRESS
                    "dimension" -> LogEntityKind.DIMENSION
                    "route_start" -> LogEntityKind.ROUTE_START
                    "profile" -> LogEntityKind.PROFILE
                    "decision" -> LogEntityKind.DECISION
                    "recovery_step" -> LogEntityKind.RECOVERY_STEP
                    else -> return@mapNotNull null
                }
                val value = json.parseToJsonElement(record.payload) as? JsonObject ?: return@mapNotNull null
                // Decision payloads carry their id under decisionId. Every other kind uses id.
                val field = if (kind == LogEntityKind.DECISION) "decisionId" else "id"
                val id = (value[field] as? JsonPrimitive)?.content ?: return@mapNotNull null
                // If a batch repeats an entity, the later payload replaces the earlier one but
                // keeps the first insertion position.
                payloads[kind to id] = value
                CoreLogBinding(kind, id, record.id, record.localOrder)
            }
            // Nothing in the batch survived parsing, so the index and the log are left untouched.
            if (bindings.isEmpty()) return@safely
            val updated = existing.bindAll(bindings)
            val references = updated.entries.associateBy { it.kind to it.sourceId }
            if (updated != existing) {
                check(preferences.edit().putLong("next_entity", updated.nextNumber).commit())
                core.write(json.encodeToString(CoreLogIndex.serializer(), updated).toByteArray(Charsets.UTF_8))
            }
            index = updated
            // During loading, entities are bound to numbers but no RECORD_COMMIT events are
            // logged.
            if (loading) return@safely
            payloads.forEach { (source, value) ->
                val reference = references.getValue(source)
                // Each listed foreign-key field becomes a reference only if its id is already
                // bound. Absent fields and unbound ids are skipped.
                val links = listOf(
                    "habitId" to LogEntityKind.HABIT,
                    "projectId" to LogEntityKind.PROJECT,
                    "lifeAreaId" to LogEntityKind.LIFE_AREA,
                    "relatedEventId" to LogEntityKind.EVENT,
                    "cancelledEventId" to LogEntityKind.EVENT,
                    "recoveryStepId" to LogEntityKind.RECOVERY_STEP,
                    "scheduleVersionId" to LogEntityKind.SCHEDULE,
                    "badHabitVersionId" to LogEntityKind.BAD_CONFIG,
                ).mapNotNull { (field, linkedKind) ->
                    references[linkedKind to ((value[field] as? JsonPrimitive)?.content ?: return@mapNotNull null)]
                        ?.let { LogEntityReference(it.kind, it.number) }
                }
                // Logs one event per distinct entity in the batch, linked to its own number and to
                // any related numbers.
                append(DiagnosticCategory.SETUP, DiagnosticOutcome.SUCCESS, operation = LogOperation.RECORD_COMMIT, trace = trace, entityKind = reference.kind, entity = reference.number, related = links)
            }
        }
    }

    @Synchronized
    fun record(
        category: DiagnosticCategory,
        outcome: DiagnosticOutcome,
        error: Throwable? = null,
        durationMs: Long = 0,
        operation: LogOperation = LogOperation.LEGACY,
        trace: Long = 0,
    ) {
        if (enabled) safely { append(category, outcome, error, durationMs, operation, trace) }
    }

    @Synchronized
    fun recordCommand(
        command: UiCommand,
        outcome: DiagnosticOutcome,
        trace: Long,
        error: Throwable? = null,
        durationMs: Long = 0,
    ) {
        if (!enabled) return
        // Commands that target no known entity map to null and are logged without an entity
        // reference.
        val source = when (command) {
            is UiCommand.SaveBadHabit -> LogEntityKind.HABIT to command.habit.id
            is UiCommand.SaveGoodHabit -> LogEntityKind.HABIT to command.habit.id
            is UiCommand.SaveProject -> LogEntityKind.PROJECT to command.project.id
            is UiCommand.AddProgress -> LogEntityKind.PROJECT to command.progress.projectId
            is UiCommand.RecordGood -> LogEntityKind.HABIT to command.habitId
            is UiCommand.RecordBad -> LogEntityKind.HABIT to command.habitId
            is UiCommand.UndoBad -> LogEntityKind.EVENT to command.eventId
            is UiCommand.CorrectHistorical -> LogEntityKind.EVENT to command.eventId
            is UiCommand.CancelHistorical -> LogEntityKind.EVENT to command.eventId
            is UiCommand.ArchiveHabit -> LogEntityKind.HABIT to command.habitId
            is UiCommand.Reflect -> LogEntityKind.EVENT to command.eventId
            is UiCommand.Contact -> LogEntityKind.LIFE_AREA to command.areaId
            is UiCommand.RecordAvoidance -> LogEntityKind.HABIT to command.habitId
            is UiCommand.Recover -> LogEntityKind.RECOVERY_STEP to command.stepId
            else -> null
        }
        // Only looks up an existing binding and never creates one. A read failure sets
        // storageFailed and logs the command without a reference.
        val reference = source?.let { (kind, id) ->
            try {
                loadIndex().entries.firstOrNull { it.kind == kind && it.sourceId == id }
            } catch (_: Exception) {
                storageFailed = true
                null
            }
        }
        safely {
            append(
                DiagnosticPolicy.category(command),
                outcome,
                error,
                durationMs,
                LayeredLogPolicy.operation(command),
                trace,
                reference?.kind,
                reference?.number,
            )
        }
    }

    private fun normalEvents() = try {
        loadState().events
    } catch (_: Exception) {
        storageFailed = true
        emptyList()
    }

    /**
     * The flag is raised before reading and cleared only after a successful decode. A throw
     * therefore leaves it true, while a missing file yields an empty list with the flag false.
     */
    private fun crashEvents() = try {
        crashReadFailed = true
        val loaded = crash.read()?.toString(Charsets.UTF_8)
            ?.let { json.decodeFromString(ListSerializer(LayeredLogEvent.serializer()), it) }
            ?: emptyList()
        crashReadFailed = false
        loaded
    } catch (_: Exception) {
        storageFailed = true
        emptyList()
    }

    private fun append(
        category: DiagnosticCategory,
        outcome: DiagnosticOutcome,
        error: Throwable? = null,
        durationMs: Long = 0,
        operation: LogOperation,
        trace: Long = 0,
        entityKind: LogEntityKind? = null,
        entity: Long? = null,
        related: List<LogEntityReference> = emptyList(),
    ) {
        val now = System.currentTimeMillis()
        // Order matters: a CRASH outcome wins. ERROR or REJECTED outcomes,
        // sync/feedback/collection categories and reminder/update operations go to SYSTEM.
        // Everything else is USAGE.
        val layer = when {
            outcome == DiagnosticOutcome.CRASH -> LogLayer.CRASH
            outcome in setOf(DiagnosticOutcome.ERROR, DiagnosticOutcome.REJECTED) ||
                category in setOf(DiagnosticCategory.SYNC, DiagnosticCategory.FEEDBACK, DiagnosticCategory.COLLECTION) ||
                operation in setOf(
                    LogOperation.REMINDER_SCHEDULE,
                    LogOperation.REMINDER_DELIVERY,
                    LogOperation.REMINDER_CHECK,
                    LogOperation.UPDATE,
                    LogOperation.UPDATE_CHECK,
                    LogOperation.UPDATE_DOWNLOAD,
                ) -> LogLayer.SYSTEM
            else -> LogLayer.USAGE
        }
        // Crash events do not touch the normal state. The empty state only fills the sequence
        // field, which is replaced below.
        val current = if (layer == LogLayer.CRASH) LayeredLogState() else loadState()
        val event = LayeredLogEvent(
            sequence = current.nextSequence,
            session = session,
            trace = trace,
            at = now,
            layer = layer,
            operation = operation,
            category = category,
            outcome = outcome,
            error = error?.let(DiagnosticPolicy::error) ?: DiagnosticError.NONE,
            durationBucket = DiagnosticPolicy.bucket(durationMs),
            versionCode = versionCode,
            entityKind = entityKind,
            entity = entity,
            frames = LayeredLogPolicy.frames(error),
            related = related,
        )
        if (layer == LogLayer.CRASH) {
            // Flushing first persists pending normal events before the crash record. The monitor
            // is reentrant, so calling the synchronized flush here is fine.
            flush()
            val events = crashEvents()
            val bytes = json.encodeToString(
                ListSerializer(LayeredLogEvent.serializer()),
                LayeredLogPolicy.retain(events + event.copy(sequence = (events.maxOfOrNull { it.sequence } ?: 0) + 1), now),
            ).toByteArray(Charsets.UTF_8)
            // As in summary(), a crash file that could not be read is not overwritten.
            if (!crashReadFailed) crash.write(bytes)
            return
        }
        // addExact throws ArithmeticException on overflow rather than wrapping. Retention runs on
        // every append, so the cache never grows without bound.
        state = LayeredLogState(Math.addExact(current.nextSequence, 1L), LayeredLogPolicy.retain(current.events + event, now))
        // Debounces writes: the first unsaved event schedules a flush one second later, and later
        // events in that window ride along with it.
        if (pendingWrite == null) {
            pendingWrite = writer.schedule({ flush() }, 1, TimeUnit.SECONDS)
        }
        legacy.delete()
    }

    @Synchronized
    fun technicalReport(limit: Int = 200): String {
        // Returns a fixed message when diagnostics are disabled.
        if (!enabled) return "Yerel tanılama kapalı."
        val report = try {
            val now = System.currentTimeMillis()
            // Merges both layers and applies retention, but does not write the result back.
            val events = LayeredLogPolicy.retain(normalEvents() + crashEvents(), now)
            json.encodeToString(
                ListSerializer(LayeredLogEvent.serializer()),
                events.sortedWith(compareBy<LayeredLogEvent> { it.at }.thenBy { it.sequence }).takeLast(limit.coerceIn(1, 5_000 + 32)),
            )
        } catch (_: Exception) {
            storageFailed = true
            ""
        }
        // A successful encode is never empty (an empty list encodes as []), so an empty string
        // only comes from the catch branch.
        val base = report.ifEmpty { "Teknik kayıtlar okunamadı." }
        return base + if (storageFailed) "\nBazı log katmanları okunamadı veya yazılamadı." else ""
    }

    @Synchronized
    fun summary(): String {
        if (!enabled) return "Yerel tanılama kapalı."
        val report = try {
            val now = System.currentTimeMillis()
            val normal = LayeredLogPolicy.retain(normalEvents(), now)
            val crashes = LayeredLogPolicy.retain(crashEvents(), now)
            // Besides reporting, summary prunes both files to what retention keeps. normalEvents
            // has already filled the cache unless loading threw.
            state?.let { value -> safely { persist(value.copy(events = normal)) } }
            if (!crashReadFailed) {
                safely { crash.write(json.encodeToString(ListSerializer(LayeredLogEvent.serializer()), crashes).toByteArray(Charsets.UTF_8)) }
            }
            val all = normal + crashes
            // Groups events by layer, operation, outcome, error and version, and lists the 30 most
            // frequent groups.
            val counts = all.groupingBy {
                "${it.layer} / ${it.operation} / ${it.outcome} / ${it.error} / v${it.versionCode}"
            }.eachCount().entries.sortedByDescending { it.value }.take(30)
            val usage = normal.count { it.layer == LogLayer.USAGE }
            val system = normal.count { it.layer == LogLayer.SYSTEM }
            "Katmanlı yerel tanılama: kullanım $usage, sistem $system, crash ${crashes.size}.\n" +
                "Kullanım: 14 gün/4000; sistem: 14 gün/1000; crash: 30 gün/32. Teknik dosya en fazla 4 MiB.\n" +
                counts.joinToString("\n") { (key, value) -> "$key: $value" }
        } catch (_: Exception) {
            storageFailed = true
            null
        }
        // Any exception while building the report falls back to a fixed message. The warning line
        // is added whenever storageFailed is set, even for an earlier failure.
        return (report ?: "Henüz teknik kullanım kaydı yok.") + if (storageFailed) {
            "\nTanılama depolamasında hata var; bazı olaylar kaydedilemedi."
        } else {
            ""
        }
    }
}
