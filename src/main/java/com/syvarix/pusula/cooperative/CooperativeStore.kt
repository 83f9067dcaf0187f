/*
 * Persists one cooperative process as a JSON payload in a single Room row, and exposes it both as
 * an observed Flow and as a one-shot read. Every write takes the same Mutex and runs inside a
 * database transaction. update applies optimistic concurrency: the caller passes the revision it
 * read, the change runs only if that revision still matches, and the stored revision is then
 * incremented. The higher-level operations read the current process and pass its revision to
 * update.
 */
package com.syvarix.pusula.cooperative

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import com.syvarix.pusula.domain.CooperativeFlow
import com.syvarix.pusula.domain.CooperativeProcess
import com.syvarix.pusula.domain.CooperativeResult
import com.syvarix.pusula.domain.CooperativeSnapshot
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The on-disk lifecycle. One row, JSON payload.
 */
class CooperativeStore(context: Context) {
    val db: CooperativeDatabase = Room.databaseBuilder(
        context.applicationContext,
        CooperativeDatabase::class.java,
        "cooperative.db",
    ).build()

    /**
     * encodeDefaults writes defaulted fields into every payload, and ignoreUnknownKeys lets
     * payloads carrying extra keys still decode.
     */
    internal val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * A missing row yields null rather than an error, but a payload that fails to parse throws
     * from decodeFromString.
     */
    internal fun decode(row: ProcessRow?): CooperativeProcess? =
        row?.let { json.decodeFromString<CooperativeProcess>(it.payload) }

    /**
     * Re-emits whenever the observed row changes, and emits null while no process exists.
     */
    val state: Flow<CooperativeProcess?> =
        db.process().observe().map { decode(it) }

    suspend fun current(): CooperativeProcess? = decode(db.process().get())

    private val mutation = Mutex()

    suspend fun clear() = mutation.withLock { db.withTransaction { db.process().clear() } }

    suspend fun start(projectId: String, now: Long) = mutation.withLock {
        db.withTransaction {
            val dao = db.process()
            // Creates the process only when no row exists, so a second start keeps the existing
            // process instead of resetting it.
            if (dao.get() == null) {
                dao.put(
                    ProcessRow(payload = json.encodeToString(CooperativeProcess(projectId = projectId, lastInteraction = now))),
                )
            }
        }
    }

    suspend fun update(revision: Long, change: (CooperativeProcess) -> CooperativeProcess) = mutation.withLock {
        db.withTransaction {
            val dao = db.process()
            val current = decode(dao.get())
                ?: error("Önce projeyi başlat.")
            // For example, a caller that read revision 3 after another write moved it to 4 gets an
            // IllegalStateException, and nothing is written.
            check(current.revision == revision) { "Proje değişti; güncel kartı yeniden aç." }

            val updated = change(current)
            // A change may not move the process to a different project.
            check(updated.projectId == current.projectId)

            // The revision is always recomputed from the stored value, so any revision set inside
            // change is overwritten.
            dao.put(
                ProcessRow(
                    payload = json.encodeToString(updated.copy(revision = current.revision + 1)),
                ),
            )
        }
    }

    // Records a notice when one is due; notices older than 14 days are dropped.
    suspend fun notifyIfDue(now: Long, notify: () -> Unit) {
        mutation.withLock {
            val reserved = db.withTransaction {
                val dao = db.process()
                val current = decode(dao.get()) ?: return@withTransaction false
                if (!CooperativeFlow.due(current, now)) return@withTransaction false

                // extraAt is reset to 0 once it is set and has come due (1 ≤ extraAt ≤ now);
                // otherwise it is kept.
                dao.put(
                    ProcessRow(
                        payload = json.encodeToString(
                            current.copy(
                                notices = current.notices.filter { it > now - 14 * 86_400_000L } + now,
                                extraAt = if (current.extraAt in 1..now) 0 else current.extraAt,
                            ),
                        ),
                    ),
                )
                true
            }
            // notify runs only after the transaction commits, while the lock is still held.
            if (reserved) notify()
        }
    }

    /** Keeps an approved share in the process, replacing its preview. */
    suspend fun recordShare(draft: CooperativeSnapshot, approved: CooperativeSnapshot) {
        // If another write lands between this read and update, update throws on the stale
        // revision.
        val current = current() ?: error("Önce projeyi başlat.")
        // Any snapshot with the draft's id is removed and the approved one is appended last.
        update(current.revision) { p -> p.copy(snapshots = p.snapshots.filter { it.id != draft.id } + approved) }
    }

    /** Records a result as typed ("yyyy-MM-ddTHH:mm" in the flow's zone); CooperativeFlow moves the step. */
    suspend fun recordResult(context: Context, step: Int, kind: String, note: String, date: String, corrects: String?) {
        val now = System.currentTimeMillis()
        // Parsed as a local date-time with no offset; any other format throws
        // DateTimeParseException. at is the typed time, while now is the recording time.
        val at = LocalDateTime.parse(date.trim()).atZone(CooperativeFlow.zone).toInstant().toEpochMilli()
        val current = current() ?: error("Önce projeyi başlat.")
        update(current.revision) { CooperativeFlow.record(it, CooperativeResult(UUID.randomUUID().toString(), step, kind, note.trim(), at, now, corrects)) }
        // Reminders are cleared only if update succeeded.
        CooperativeReminders.clear(context)
    }

    /** Silences the process until 09:00 of the given day (YYYY-MM-DD), at most five days ahead. */
    suspend fun snooze(context: Context, date: String, now: Long) {
        // Only the first ten characters are parsed, so a trailing time part is ignored.
        val day = LocalDate.parse(date.trim().take(10))
        val today = Instant.ofEpochMilli(now).atZone(CooperativeFlow.zone).toLocalDate()
        // Today itself and past days fail with IllegalArgumentException; the accepted days run
        // from tomorrow up to five days ahead, counted in the flow's zone.
        require(day > today && day <= today.plusDays(5)) { "En fazla 5 gün sonrasına ertelenebilir." }
        val current = current() ?: error("Önce projeyi başlat.")
        update(current.revision) { it.copy(snoozedUntil = day.atTime(9, 0).atZone(CooperativeFlow.zone).toInstant().toEpochMilli(), lastInteraction = now) }
        CooperativeReminders.clear(context)
    }

    /** Turns the reminders on at the daily and weekly (Sunday) times, given as "HH:mm". */
    suspend fun setReminders(daily: String, weekly: String, now: Long) {
        val dailyTime = LocalTime.parse(daily.trim())
        val weeklyTime = LocalTime.parse(weekly.trim())
        val current = current() ?: error("Önce projeyi başlat.")
        update(current.revision) {
            // Times are stored as minutes after midnight, for example "07:30" becomes 7 * 60 + 30
            // = 450.
            it.copy(reminders = true, reminderMinute = dailyTime.hour * 60 + dailyTime.minute, weeklyMinute = weeklyTime.hour * 60 + weeklyTime.minute, lastInteraction = now)
        }
    }
}
