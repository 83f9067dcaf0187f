/*
 * Runs a day-journal assistant that learns what the user was doing by asking short questions about
 * recent time windows and later reminding them of routines they confirmed. Settings, questions,
 * journal entries and routines live in a Room database reached through one DAO. The public calls
 * are serialized by one Mutex, write inside Room transactions, and mostly end in refreshLocked.
 * refreshLocked reads collected samples, filters them by each source's preference, permission and
 * opt-in time, and turns them into DaySignal values. From those it learns sleep hours, times out
 * or skips pending questions, creates at most one new question or routine reminder per pass, and
 * publishes a fresh AssistantUi to ui.
 */
package com.syvarix.pusula.assistant

import android.content.Context
import androidx.room.withTransaction
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.collection.CollectionSource
import com.syvarix.pusula.collection.HealthCollector
import com.syvarix.pusula.collection.HealthStatus
import com.syvarix.pusula.domain.DayAssistant
import com.syvarix.pusula.domain.DayEntry
import com.syvarix.pusula.domain.DaySignal
import com.syvarix.pusula.domain.RoutinePattern
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class AssistantManager(private val context: Context) {
    val db = AssistantDatabase.open(context)
    internal val dao = db.journal()
    private val lock = Mutex()
    /**
     * Replaced as a whole at the end of refreshLocked, or directly by clear, so collectors always
     * see one consistent snapshot.
     */
    val ui = MutableStateFlow(AssistantUi())

    private val app get() = context.applicationContext as PusulaApplication
    /**
     * Read from the repository on every access, so a time-zone change in the profile applies to
     * the next day() or quiet-hours check.
     */
    internal val zone get() = app.repository.state.value.profile.timeZone
    /**
     * Returns the ISO local date string in the profile zone. It is the key compared against
     * mutedDay and lastRemindedDay and used for the per-day question count.
     */
    internal fun day(at: Long) = Instant.ofEpochMilli(at).atZone(ZoneId.of(zone)).toLocalDate().toString()
    internal fun domain(row: DayEntryRow) = DayEntry(row.id, row.startAt, row.endAt, row.activity, true, row.place)
    /**
     * When no settings row exists yet this returns defaults without storing them; the first write
     * happens in configure or refreshLocked.
     */
    internal suspend fun config() = dao.settings() ?: DaySettings()

    suspend fun configure(
        enabled: Boolean? = null,
        paused: Boolean? = null,
        sleep: Int? = null,
        wake: Int? = null,
        mute: Boolean = false,
    ) = lock.withLock {
        val current = config()
        // Null arguments keep the stored values. startedAt is stamped only the first time enabled
        // becomes true. A manual sleep or wake time stamps learnedSleepAt, so refreshLocked never
        // overwrites it from a sleep entry that ended earlier.
        val updated = current.copy(
            enabled = enabled ?: current.enabled,
            paused = paused ?: current.paused,
            sleepMinute = sleep ?: current.sleepMinute,
            wakeMinute = wake ?: current.wakeMinute,
            startedAt = if (enabled == true && current.startedAt == 0L) System.currentTimeMillis() else current.startedAt,
            mutedDay = if (mute) day(System.currentTimeMillis()) else current.mutedDay,
            learnedSleepAt = if (sleep != null || wake != null) System.currentTimeMillis() else current.learnedSleepAt
        )
        // Both values are minutes of the day, 0..1439, and must differ. A failed check throws
        // before anything is written, and withLock still releases the mutex.
        require(
            updated.sleepMinute in 0 until 1_440 && updated.wakeMinute in 0 until 1_440 &&
                updated.sleepMinute != updated.wakeMinute
        ) {
            "Uyuma ve uyanma saatleri farklı olmalı."
        }
        db.withTransaction {
            dao.settings(updated)
            // Muting skips pending questions in the same transaction as the settings write, so no
            // question stays open for the muted day.
            if (mute) dao.questions().filter { it.status == "pending" }.forEach { dao.question(it.copy(status = "skipped")) }
        }
        AssistantNotifications.cancel(context)
        refreshLocked()
    }

    suspend fun refresh() = lock.withLock { refreshLocked() }

    /**
     * Every caller must already hold lock; this function does not take it, and the public methods
     * call it from inside withLock.
     */
    private suspend fun refreshLocked() = withContext(Dispatchers.Default) {
        val now = System.currentTimeMillis()
        var current = config()
        val cutoff = now - DayAssistant.RETENTION
        // Expires old rows and rebuilds the routines from the entries, keeping the user's edits.
        db.withTransaction { expireAndRebuildRoutines(cutoff, now) }
        val patterns = dao.routines()
        // Learn sleep and wake times once recent sleep entries cover at least three days
        if (current.enabled) {
            val recentSleep = dao.entries().filter {
                // Keeps sleep entries that ended within the last 7 days (0..604,800,000 ms before
                // now); entries with endAt in the future give a negative difference and are
                // excluded.
                it.activity.equals("Uyku", true) && now - it.endAt in 0..7L * 24 * 60 * 60 * 1_000
            }
            // Counts distinct local start dates, so a night that spans midnight counts on the
            // evening it began, and two entries starting on the same date count once.
            val nights = recentSleep.map { day(it.startAt) }.distinct().size
            if (nights >= 3) {
                // Only the most recently ended entry is used, and only if it ended after
                // learnedSleepAt, so each entry is learned once. Example: start 23:30, end 07:15
                // gives sleepMinute 1410 and wakeMinute 435.
                recentSleep.maxBy { it.endAt }.takeIf { it.endAt > current.learnedSleepAt }?.let { latest ->
                    val start = Instant.ofEpochMilli(latest.startAt).atZone(ZoneId.of(zone))
                    val end = Instant.ofEpochMilli(latest.endAt).atZone(ZoneId.of(zone))
                    // Equal clock times would give sleepMinute == wakeMinute, which configure
                    // rejects.
                    if (start.toLocalTime() != end.toLocalTime()) {
                        current = current.copy(
                            sleepMinute = start.hour * 60 + start.minute,
                            wakeMinute = end.hour * 60 + end.minute,
                            learnedSleepAt = latest.endAt
                        )
                        dao.settings(current)
                    }
                }
            }
        }

        // A pending question left unanswered for 30 minutes times out
        dao.questions().firstOrNull { it.status == "pending" }?.let { active ->
            if (now - active.askedAt >= 30 * 60 * 1_000) {
                // The returned streak and pause are stored as unanswered and cooldownUntil, which
                // are later passed to canAsk.
                val (streak, pause) = DayAssistant.afterTimeout(now, current.unanswered, current.cooldownUntil)
                current = current.copy(unanswered = streak, cooldownUntil = pause)
                db.withTransaction {
                    dao.question(active.copy(status = "skipped"))
                    dao.settings(current)
                }
                AssistantNotifications.cancel(context)
            }
        }

        val prefs = app.collection.preferences
        val usage = prefs.enabled(CollectionSource.USAGE) && app.collection.usageAllowed()
        val healthPrefs = prefs.enabled(CollectionSource.HEALTH)
        val healthStatus = if (current.enabled && healthPrefs) HealthCollector.status(context) else HealthStatus()
        val samples = if (current.enabled) {
            // Looks back two days and takes up to 20,000 samples. With the assistant disabled
            // there are no signals at all.
            app.collection.db.samples().recent(now - 2L * 24 * 60 * 60 * 1_000, 20_000)
        } else emptyList()
        val signals = samples.mapNotNull { sample ->
            val allowed = when {
                // A sample counts only if its source is enabled and permitted, and it was observed
                // no earlier than that source's since timestamp. Battery samples fall into the
                // last branch and are always dropped.
                sample.kind.startsWith("health_") -> healthPrefs && healthStatus.grantedKinds.contains(sample.kind) && sample.observedAt >= prefs.since(CollectionSource.HEALTH)
                sample.kind == "location" -> prefs.enabled(CollectionSource.LOCATION) && app.collection.locationAllowed() && sample.observedAt >= prefs.since(CollectionSource.LOCATION)
                else -> usage && sample.kind != "battery" && sample.observedAt >= prefs.since(CollectionSource.USAGE)
            }
            if (!allowed) return@mapNotNull null
            // A payload that is not a JSON object gives a null root. The sample is still kept,
            // with end = observedAt and a blank place.
            val root = runCatching { Json.parseToJsonElement(sample.payload).jsonObject }.getOrNull()
            val place = if (sample.kind == "location") {
                val latitude = root?.get("latitude")?.jsonPrimitive?.doubleOrNull
                val longitude = root?.get("longitude")?.jsonPrimitive?.doubleOrNull
                // Coordinates are rounded to two decimals before being joined, so nearby fixes
                // share one place key. Example: 41.0123, 28.9784 gives "41.01:28.98".
                if (latitude != null && longitude != null) "${round(latitude * 100) / 100}:${round(longitude * 100) / 100}" else ""
            } else ""
            DaySignal(
                sample.kind,
                sample.observedAt,
                root?.get("endAt")?.jsonPrimitive?.longOrNull ?: sample.observedAt,
                place
            )
        }.sortedBy { it.at }
        // True while now lies inside a health sleep or exercise sample, or in the 15 minutes after
        // it ends. Example: exercise ending 18:00 keeps quiet until just before 18:15.
        val manualSleep = signals.any { it.kind in listOf("health_sleep", "health_exercise") && now in it.at until (it.end + 15 * 60 * 1_000) }
        val quiet = DayAssistant.isQuiet(now, zone, current.sleepMinute, current.wakeMinute) || manualSleep
        // Any blocking condition skips every pending question and cancels its notification, so
        // nothing stale waits to be answered after the pause or quiet time.
        if (!current.enabled || current.paused || quiet || current.mutedDay == day(now) || !usage) {
            dao.questions().filter { it.status == "pending" }.forEach { dao.question(it.copy(status = "skipped")) }
            AssistantNotifications.cancel(context)
        }

        var questions = dao.questions()
        val entries = dao.entries()
        val latestSignal = signals.lastOrNull { it.kind in listOf("screen_off", "screen_on", "locked", "unlocked", "device_shutdown", "device_startup") }
        // Uses only the newest screen, lock or power signal. With no such signal latestSignal is
        // null, null is not in the list, and the phone counts as unavailable.
        val phoneAvailable = latestSignal?.kind in listOf("screen_on", "unlocked")

        if (current.enabled && usage && phoneAvailable && questions.none { it.status == "pending" }) {
            // The daily count includes "reminded" rows, since reminders are stored as questions
            // with askedAt = now.
            fun canAsk() = DayAssistant.canAsk(now, zone, current.sleepMinute, current.wakeMinute, questions.count { day(it.askedAt) == day(now) }, questions.maxOfOrNull { it.askedAt }, current.cooldownUntil, current.mutedDay, current.paused, signals)
            if (canAsk()) {
                // The window search starts at the later of startedAt and 24 hours ago, so nothing
                // from before the assistant was enabled is asked about.
                val windows = DayAssistant.windows(signals, entries.map(::domain), maxOf(current.startedAt, now - 24 * 60 * 60 * 1_000), now)
                // Latest window not already asked about and not covered by a recently confirmed routine
                windows.lastOrNull { window ->
                    val replaced = questions.any { it.status != "reminded" && it.startAt < window.end && it.endAt > window.start }
                    // A window is treated as learned when a confirmed routine matches it and an
                    // answered question predicted that routine's activity within the last 7 days.
                    val learned = patterns.any { it.decision == "confirmed" && matches(it, window.start, window.place) && questions.any { old -> old.prediction == it.activity && old.status == "answered" && now - old.askedAt < 7L * 24 * 60 * 60 * 1_000 } }
                    !replaced && !learned
                }?.let { window ->
                    val prediction = patterns.firstOrNull { it.decision != "rejected" && matches(it, window.start, window.place) }?.activity ?: ""
                    val question = DayQuestionRow(
                        "${window.start}:${window.end}", window.start, window.end, now,
                        prediction = prediction, place = window.place
                    )
                    dao.question(question)
                    notify("Gününle ilgili kısa bir soru", "Yanıtlamak için dokun.", question.id)
                    // Reloaded so the reminder block below sees the new pending question and stays
                    // silent in this pass.
                    questions = dao.questions()
                }
            }
        }

        // Routine reminders start after 28 days of learning
        if (current.enabled && now - current.startedAt >= 28L * 24 * 60 * 60 * 1_000 && usage && phoneAvailable) {
            val pending = questions.any { it.status == "pending" }
            fun canAsk() = DayAssistant.canAsk(now, zone, current.sleepMinute, current.wakeMinute, questions.count { day(it.askedAt) == day(now) }, questions.maxOfOrNull { it.askedAt }, current.cooldownUntil, current.mutedDay, current.paused, signals)
            if (!pending && canAsk()) {
                val local = Instant.ofEpochMilli(now).atZone(ZoneId.of(zone))
                val minute = local.hour * 60 + local.minute
                patterns.firstOrNull { routine ->
                    val distance = routine.minute - minute
                    routine.decision == "confirmed" && routine.remind && routine.lastRemindedDay != day(now) &&
                        (routine.weekday == 0 || routine.weekday == local.dayOfWeek.value) &&
                        distance in 0..15
                }?.let { routine ->
                    val reminderId = "reminder:${routine.id}:${day(now)}"
                    db.withTransaction {
                        // The reminder is stored as a zero-length "reminded" question. It is
                        // ignored by the overlap check but counts toward the daily total. Its
                        // per-day id and lastRemindedDay limit each routine to one reminder a day.
                        dao.question(
                            DayQuestionRow(
                                reminderId, now, now, now, status = "reminded",
                                prediction = routine.activity
                            )
                        )
                        dao.routine(routine.copy(lastRemindedDay = day(now)))
                    }
                    notify("Yaklaşan rutinin", "Görmek için dokun.", reminderId)
                }
            }
        }

        // Journaled activities come first, most frequent first, followed by the default
        // suggestions; distinct removes any repeats.
        val activities = (entries.groupingBy { it.activity }.eachCount().entries
            .sortedByDescending { it.value }.map { it.key } +
            listOf("Çalışma", "Dinlenme", "Yürüyüş", "Yolculuk", "Yemek", "Uyku", "Egzersiz", "Sosyalleşme")).distinct()
        // Counts signals from the last 12 hours by kind, producing lines such as "screen_on: 4".
        val observations = signals.filter { it.at >= now - 12 * 60 * 60 * 1_000 }
            .groupingBy { it.kind }.eachCount().map { (key, count) -> "$key: $count" }
        val active = dao.questions().firstOrNull { it.status == "pending" }
        val patternItems = dao.routines().filter { it.decision != "rejected" }
        // The first matching case wins, so a disabled or paused assistant reports that even during
        // quiet hours.
        val status = when {
            !current.enabled -> "Gününü kısa sorularla öğrenmeye başlayabiliriz."
            current.paused -> "Öğrenme duraklatıldı."
            !usage -> "Sorular için Ayarlar → Yerel veri toplama bölümünde Kullanım kaynağını ve Android kullanım erişimini aç."
            quiet -> "Dinlenme zamanı; sorular bekliyor."
            else -> "Yeterli veri oluştuğunda kısa bir soru soracağım."
        }
        ui.value = AssistantUi(current, active, entries, patternItems, observations, activities, status, usage)
    }

    private fun matches(row: DayRoutineRow, at: Long, place: String) = DayAssistant.matches(
        RoutinePattern(row.id, row.activity, row.weekday, row.minute, row.duration, row.dates, row.totalDates, row.place),
        at, zone, place
    )

    suspend fun answer(questionId: String, activity: String) = lock.withLock {
        val cleaned = activity.trim()
        // The trimmed activity must be 1..100 characters. An unknown question id writes nothing,
        // but the notification is still settled and the state refreshed.
        require(cleaned.isNotBlank() && cleaned.length <= 100)
        db.withTransaction {
            val question = dao.questions().firstOrNull { it.id == questionId } ?: return@withTransaction
            // The entry takes the question's range and place and keeps questionId, which undo and
            // undoEntry use to find it again.
            val row = DayEntryRow(
                id = UUID.randomUUID().toString(), startAt = question.startAt, endAt = question.endAt,
                activity = cleaned, place = question.place, questionId = questionId
            )
            dao.entry(row)
            dao.question(question.copy(status = "answered"))
            // A real answer clears both the unanswered streak and the cooldown.
            dao.settings(config().copy(unanswered = 0, cooldownUntil = 0L))
        }
        AssistantNotifications.settled(context)
        refreshLocked()
    }

    suspend fun skip(id: String, defer: Boolean = false) = lock.withLock {
        db.withTransaction { skipQuestion(id, defer) }
        AssistantNotifications.cancel(context)
        refreshLocked()
    }

    suspend fun undo(id: String) = lock.withLock {
        db.withTransaction {
            val question = dao.questions().firstOrNull { it.id == id } ?: return@withTransaction
            dao.entries().filter { it.questionId == id }.forEach { dao.removeEntry(it.id) }
            // Removes the linked entries and reopens the question, but leaves the unanswered and
            // cooldownUntil values as they are. The refresh that follows may skip it again if
            // asking is currently blocked.
            dao.question(question.copy(status = "pending"))
        }
        refreshLocked()
    }

    /** Removes a journal entry and reopens its question for revision; returns why it could not, or null. */
    suspend fun deleteDayEntry(id: String): String? = lock.withLock {
        // Any exception from undoEntry, including a failed require, is returned as its message or
        // a fallback text. In that case no refresh runs.
        runCatching { db.withTransaction { undoEntry(id) } }.exceptionOrNull()?.let { return@withLock it.message ?: "Silinemedi." }
        refreshLocked()
        null
    }

    suspend fun edit(id: String, activity: String, start: Long, end: Long, splitAt: Long? = null, secondActivity: String = "") = lock.withLock {
        require(activity.isNotBlank() && activity.length <= 100 && start < end && end <= System.currentTimeMillis()) {
            "Etkinliği ve saat aralığını kontrol et."
        }
        require(start >= System.currentTimeMillis() - DayAssistant.RETENTION) {
            "Son 90 gün içinde bir aralık seç."
        }
        // && binds tighter than ||, so with splitAt null the whole check passes and secondActivity
        // is not looked at. A split point must lie strictly between start and end.
        require(splitAt == null || splitAt in (start + 1) until end && secondActivity.isNotBlank() && secondActivity.length <= 100) {
            "Bölme saatini ve ikinci etkinliği seç."
        }
        db.withTransaction {
            val entry = dao.entries().firstOrNull { it.id == id } ?: return@withTransaction
            dao.entry(entry.copy(startAt = start, endAt = splitAt ?: end, activity = activity.trim()))
            // The second part is copied from the original row, so it keeps questionId and place;
            // undoing that question removes both parts.
            if (splitAt != null) dao.entry(entry.copy(id = UUID.randomUUID().toString(), startAt = splitAt, endAt = end, activity = secondActivity.trim()))
        }
        AssistantNotifications.cancel(context)
        refreshLocked()
    }

    suspend fun routine(id: String, decision: String, remind: Boolean = false, habitId: String = "") = lock.withLock {
        require(decision in listOf("candidate", "confirmed", "rejected"))
        // remind and habitId are overwritten on every call, so calling with only a decision resets
        // them to false and blank.
        dao.routines().firstOrNull { it.id == id }?.let { dao.routine(it.copy(decision = decision, remind = remind, habitId = habitId)) }
        refreshLocked()
    }

    suspend fun editRoutine(id: String, activity: String, minute: Int) = lock.withLock {
        // Editing always confirms the routine. originalActivity and originalMinute are filled only
        // while unset (blank or negative), so later edits keep the first learned values.
        require(activity.isNotBlank() && activity.length <= 100 && minute in 0 until 1_440)
        dao.routines().firstOrNull { it.id == id }?.let { row ->
            dao.routine(
                row.copy(
                    activity = activity.trim(),
                    minute = minute,
                    decision = "confirmed",
                    originalActivity = row.originalActivity.ifBlank { row.activity },
                    originalMinute = row.originalMinute.takeIf { it >= 0 } ?: row.minute
                )
            )
        }
        refreshLocked()
    }

    suspend fun clear(answers: Boolean = true) = lock.withLock {
        db.withTransaction {
            // Without answers only the learned routines and their decisions go; the journal stays.
            if (answers) {
                dao.clearEntries()
                dao.clearQuestions()
            }
            dao.clearRoutines()
        }
        AssistantNotifications.cancel(context)
        // With answers cleared, ui is reset directly instead of refreshed, keeping the previous
        // status text and usage flag. The settings row is left as it was.
        if (answers) ui.value = AssistantUi(config(), status = ui.value.status, usageAvailable = ui.value.usageAvailable) else refreshLocked()
    }

    private fun notify(title: String, text: String, id: String) = AssistantNotifications.show(context, title, text, id)

    companion object {
        const val EXTRA = "day_assistant_question"
    }
}
