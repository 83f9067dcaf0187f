/*
 * Derives a habit tracker's views from a PusulaState snapshot and builds new events for the caller
 * to append. Nothing here edits an event in place. activeEvents removes cancelled records and the
 * cancellation records themselves, then orders the rest by time, and every summary, score and
 * story is recomputed from that list. Times are epoch milliseconds mapped to calendar days in the
 * profile's time zone, so day, Monday-based week and month boundaries follow that zone. Factory
 * methods check their input against the given state and return a BehaviorEvent without storing it;
 * correctHistoricalEvent shows the required order by validating its replacement against a copied
 * state that already holds its cancellation.
 */
package com.syvarix.pusula.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Holds no mutable state, only the constant undo list, so the same state and timestamps always
 * give the same results.
 */
object PusulaEngine {
    /**
     * ZoneId.of throws for an unknown zone id, and every day conversion below goes through it, so
     * changing timeZone moves every day, week and month boundary.
     */
    private fun zone(state: PusulaState): ZoneId = ZoneId.of(state.profile.timeZone)

    /**
     * Maps an instant to its local calendar day. For example, 23:30 UTC falls on the next day in a
     * zone two hours ahead of UTC.
     */
    private fun date(state: PusulaState, at: Long): LocalDate =
        Instant.ofEpochMilli(at).atZone(zone(state)).toLocalDate()

    /**
     * atStartOfDay returns the first valid instant of the day even when a daylight-saving gap
     * skips midnight. A local day can therefore last 23 or 25 hours, and no window here may assume
     * 24 hours of milliseconds.
     */
    private fun midnight(state: PusulaState, day: LocalDate): Long =
        day.atStartOfDay(zone(state)).toInstant().toEpochMilli()

    /**
     * Returns the ISO yyyy-MM-dd form that opportunities and goodDay read back with
     * LocalDate.parse.
     */
    fun today(state: PusulaState, now: Long): String = date(state, now).toString()

    /** The habits not archived, in their stored order. */
    fun activeHabits(state: PusulaState): List<Habit> = state.habits.filter { it.archivedAt == null }

    /**
     * Each require throws IllegalArgumentException with its own message. The checks run in order,
     * so a caller sees only the earliest broken rule. Day numbers must lie in 1..7 with no
     * repeats; for example, [1, 3, 3] fails on the repeat rule after passing the range rule.
     */
    fun validateSchedule(version: ScheduleVersion) {
        require(version.id.isNotBlank() && version.habitId.isNotBlank()) { "Program kimliği gerekli." }
        require(version.activeDays.isNotEmpty() && version.activeDays.all { it in 1..7 }) { "En az bir geçerli gün seç." }
        require(version.activeDays.distinct().count() == version.activeDays.size) { "Günler tekrar edemez." }
        // Closing times are minutes after local midnight. 0 is excluded, so a closing can never
        // fall exactly at the start of the day; 480 means 08:00 and 1439 means 23:59.
        require(version.closingMinutes.isNotEmpty() && version.closingMinutes.all { it in 1..1439 }) {
            "Kapanışlar 00:01–23:59 arasında olmalı."
        }
        // Strictly ascending order also forbids duplicates: [480, 1200] passes, [1200, 480] and
        // [480, 480] fail. opportunities relies on this order to chain each slot's opening to the
        // previous closing.
        require(version.closingMinutes.zipWithNext().all { (first, second) -> first < second }) {
            "Kapanışlar artan ve farklı olmalı."
        }
        // Only the repeat interval's range is checked here; how the interval is applied is left to
        // the schedule logic that reads it.
        require(version.repeatEvery in 1..1000) { "Tekrar aralığı 1–1000 arasında olmalı." }
        // Only non-WEEKDAYS repeats need an anchor date. A parse failure is caught by runCatching
        // and reported through the same require as an out-of-range year.
        if (version.repeat != ScheduleRepeat.WEEKDAYS) {
            val first = runCatching { LocalDate.parse(version.firstDate) }.getOrNull()
            require(first != null && first.year in 1900..9999) { "İlk tarihi YYYY-AA-GG biçiminde gir." }
        }
    }

    /**
     * usualFrequency is only checked for sign and is never compared with the other two values. For
     * example, threshold 5 with target 3 passes, target 6 fails, and target 0 with threshold 0
     * passes.
     */
    fun validateBadVersion(version: BadHabitVersion) {
        require(version.id.isNotBlank() && version.habitId.isNotBlank()) { "Alışkanlık kimliği gerekli." }
        require(
            version.usualFrequency >= 0 && version.alarmThreshold >= 0 &&
                version.targetFrequency >= 0
        ) { "Sıklıklar negatif olamaz." }
        require(version.targetFrequency <= version.alarmThreshold) { "Hedef alarm sınırını aşamaz." }
    }

    /**
     * The multiplier range is inclusive, so 1.0 (a rule that adds no extra weight) is accepted.
     * NaN fails because every comparison with it is false. The window must be at least one minute.
     */
    fun validateRule(rule: RelationRuleVersion) {
        require(rule.id.isNotBlank() && rule.ruleId.isNotBlank()) { "İlişki kimliği gerekli." }
        require(rule.sourceHabitId.isNotBlank() && rule.targetHabitId.isNotBlank()) { "İki davranışı da seç." }
        require(
            rule.windowMinutes > 0 &&
                rule.multiplier in 1.0..3.0
        ) { "Süre pozitif, katsayı 1–3 arasında olmalı." }
    }

    /**
     * Returns the exclusive end of the local day containing now, i.e. the next local midnight,
     * which can be 23 or 25 hours away on daylight-saving days.
     */
    fun nextDayStart(state: PusulaState, now: Long): Long =
        midnight(state, date(state, now).plusDays(1))

    /**
     * Returns a half-open [start, endExclusive) window in milliseconds, labelled with its first
     * day. Weeks start on Monday through previousOrSame: a Wednesday steps back two days and a
     * Monday stays put. A month window runs from the 1st up to the 1st of the next month.
     */
    fun periodWindow(state: PusulaState, at: Long, period: CalendarPeriod): PeriodWindow {
        val day = date(state, at)
        val start = when (period) {
            CalendarPeriod.DAY -> day
            CalendarPeriod.WEEK -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            CalendarPeriod.MONTH -> day.withDayOfMonth(1)
        }
        val end = when (period) {
            CalendarPeriod.DAY -> start.plusDays(1)
            CalendarPeriod.WEEK -> start.plusWeeks(1)
            CalendarPeriod.MONTH -> start.plusMonths(1)
        }
        // Both bounds come from midnight, so a week that contains a clock change is an hour
        // shorter or longer than seven times 24 hours.
        return PeriodWindow(midnight(state, start), midnight(state, end), start.toString())
    }

    /**
     * Events are resolved in two passes. The first collects the ids of events that are targeted by
     * a cancellation that passes isValidCancellation. The second drops repeated ids (distinctBy
     * keeps the first in stored order), every CANCELLATION and HISTORY_CANCELLATION record whether
     * valid or not, and every cancelled id. The result is sorted by occurredAt, then recordedAt,
     * where a null recordedAt sorts first. Later methods rely on this ascending order, for example
     * lastOrNull in badEffect.
     */
    fun activeEvents(state: PusulaState): List<BehaviorEvent> {
        val byId = state.events.associateBy { it.id }
        // The target is looked up among all stored events, not only active ones. A cancellation
        // aimed at another cancellation never qualifies, because isValidCancellation rejects
        // cancellation kinds as originals, so a cancellation cannot itself be undone.
        val cancelled = state.events.mapNotNull { event ->
            val target = event.cancelledEventId?.let(byId::get)
            if (
                target != null && isValidCancellation(event, target)
            ) event.cancelledEventId else null
        }.toSet()
        return state.events
            .distinctBy { it.id }
            .filter { it.kind != EventKind.CANCELLATION && it.kind != EventKind.HISTORY_CANCELLATION && it.id !in cancelled }
            .sortedWith(compareBy<BehaviorEvent> { it.occurredAt }.thenBy { it.recordedAt })
    }

    /** The kinds the undo bar offers; only these can be taken back by a quick undo. */
    private val quickUndoKinds = listOf(EventKind.GOOD_COMPLETION, EventKind.BAD_OCCURRENCE, EventKind.BAD_AVOIDANCE)

    // Quick undo within 10 seconds, or a reasoned history cancellation made after the original was recorded.
    private fun isValidCancellation(cancellation: BehaviorEvent, original: BehaviorEvent): Boolean =
        (
            cancellation.kind == EventKind.CANCELLATION &&
                original.kind in quickUndoKinds &&
                (cancellation.occurredAt - original.occurredAt) in 0..10_000
            ) ||
            (
                cancellation.kind == EventKind.HISTORY_CANCELLATION &&
                    original.kind !in listOf(EventKind.CANCELLATION, EventKind.HISTORY_CANCELLATION) &&
                    cancellation.occurredAt >= (original.recordedAt ?: original.occurredAt) &&
                    cancellation.correctionReason.isNotBlank()
            )

    /**
     * Picks the latest version that is effective at or before `at`. Ties on effectiveAt go to the
     * larger id by string order; for example, versions "a" and "b" both effective at 100 resolve
     * to "b" for at = 150. Returns null when every version starts later.
     */
    private fun scheduleAt(state: PusulaState, habitId: String, at: Long): ScheduleVersion? =
        state.scheduleVersions.filter { it.habitId == habitId && it.effectiveAt <= at }
            .maxWithOrNull(compareBy<ScheduleVersion> { it.effectiveAt }.thenBy { it.id })

    /**
     * Uses the same selection rule as scheduleAt, applied to bad-habit frequency versions.
     */
    private fun badVersionAt(state: PusulaState, habitId: String, at: Long): BadHabitVersion? =
        state.badHabitVersions.filter { it.habitId == habitId && it.effectiveAt <= at }
            .maxWithOrNull(compareBy<BadHabitVersion> { it.effectiveAt }.thenBy { it.id })

    /**
     * Builds the day's slots for every GOOD habit that exists during part of the day: created
     * before the day ends and not archived at or before its start. LocalDate.parse throws for a
     * malformed day. Only completions at or before now count, so the same day yields different
     * statuses for different values of now. The final list is sorted by opening time, then habit
     * id.
     */
    fun opportunities(state: PusulaState, day: String, now: Long): List<Opportunity> {
        val date = LocalDate.parse(day)
        val start = midnight(state, date)
        val end = midnight(state, date.plusDays(1))
        val completions = activeEvents(state).filter {
            it.kind == EventKind.GOOD_COMPLETION && it.occurredAt <= now
        }
        return state.habits
            .filter {
                it.kind == HabitKind.GOOD && it.createdAt < end &&
                    (it.archivedAt == null || it.archivedAt > start)
            }
            .flatMap { habit ->
                // A schedule created during the day still applies to that day.
                val version = scheduleAt(state, habit.id, start)
                    ?: state.scheduleVersions
                        .filter { it.habitId == habit.id && it.effectiveAt >= start && it.effectiveAt < end }
                        .minWithOrNull(compareBy<ScheduleVersion> { it.effectiveAt }.thenBy { it.id })
                    ?: return@flatMap emptyList()
                // Collects completions flagged `reschedules` that are tied to this version and
                // fall inside the day. Those not matched to a planned slot are listed as extra
                // completed entries. Both factory methods in this object set the flag to true.
                val actuals = completions.filter {
                    it.habitId == habit.id && it.reschedules &&
                        it.scheduleVersionId == version.id && it.occurredAt in start until end
                }
                // When no effective schedule is found for the date, or the date is not a scheduled
                // day, the habit has no planned slots that day. Rescheduled completions still
                // appear as completed entries.
                val effective = completionSchedule(state, version, date) ?: return@flatMap actualOpportunities(actuals, habit, version, day)
                if (!scheduledOn(effective, date)) {
                    return@flatMap actualOpportunities(actuals, habit, version, day)
                }
                // Closing times are normalised again (deduplicated, sorted, range-filtered), so
                // stored versions that never passed validateSchedule still give ordered slots. The
                // index is the position in this normalised list and becomes part of each slot id.
                val closings = version.closingMinutes.distinct().sorted().filter { it in 1..1439 }
                // Each slot opens at the previous closing, or at local midnight for the first
                // slot, and closes at its own closing minute. For example, closings [480, 1200]
                // give slot 0 from 00:00 to 08:00 and slot 1 from 08:00 to 20:00; time after 20:00
                // belongs to no slot.
                val planned = closings.mapIndexed { index, closingMinutes ->
                    val previousClosing = if (index == 0) start else date
                        .atTime(LocalTime.of(closings[index - 1] / 60, closings[index - 1] % 60))
                        .atZone(zone(state)).toInstant().toEpochMilli()
                    // A slot never opens before the habit or the version existed. For example, a
                    // habit created at 10:00 gets slot 1 above opening at 10:00 instead of 08:00.
                    val openedAt = maxOf(previousClosing, maxOf(habit.createdAt, version.effectiveAt))
                    val closesAt = date.atTime(LocalTime.of(closingMinutes / 60, closingMinutes % 60))
                        .atZone(zone(state)).toInstant().toEpochMilli()
                    // The slot id has the form versionId:day:index. Stored completions carry this
                    // id, so changing the format or the closing list of a version already in use
                    // breaks the match with completions recorded earlier.
                    val opportunityId = "${version.id}:$day:$index"
                    // A completion counts for the slot when it has the slot's id and either was
                    // rescheduled and falls anywhere in the day, or falls inside the slot's own
                    // window. A stored version id must match, while a null version id is accepted.
                    // Only the first match in time order fills the slot.
                    val completion = completions.firstOrNull {
                        it.habitId == habit.id && it.opportunityId == opportunityId &&
                            (
                                (it.reschedules && it.occurredAt in start until end) ||
                                    (it.occurredAt in openedAt until closesAt)
                                ) &&
                            (it.scheduleVersionId == null || it.scheduleVersionId == version.id)
                    }
                    // Completion outranks time: a slot that has passed its closing but has a
                    // completion is COMPLETED. Otherwise the closing instant itself already counts
                    // as MISSED, an opening instant counts as OPEN, and anything earlier is
                    // FUTURE.
                    val derivedStatus = when {
                        completion != null -> OpportunityStatus.COMPLETED
                        now >= closesAt -> OpportunityStatus.MISSED
                        now >= openedAt -> OpportunityStatus.OPEN
                        else -> OpportunityStatus.FUTURE
                    }
                    Opportunity(
                        opportunityId, habit.id, version.id, day, index, openedAt, closesAt,
                        derivedStatus, completion?.id,
                    )
                }.filter { it.closesAt > habit.createdAt && it.closesAt > version.effectiveAt }
                // Slots closing at or before the habit's or version's start were dropped just
                // above. Rescheduled completions already used by a planned slot are excluded from
                // the extra entries, so no completion is counted twice for one day.
                planned + actualOpportunities(actuals, habit, version, day, planned.mapNotNull { it.completionEventId }.toSet())
            }
            .sortedWith(compareBy<Opportunity> { it.opensAt }.thenBy { it.habitId })
    }

    // Rescheduled completions that did not match a planned slot become their own completed entries.
    private fun actualOpportunities(
        actuals: List<BehaviorEvent>,
        habit: Habit,
        version: ScheduleVersion,
        day: String,
        matched: Set<String> = emptySet(),
    ): List<Opportunity> = actuals.filterNot { it.id in matched }.mapIndexed { index, event ->
        Opportunity(
            "actual:${event.id}", habit.id, version.id, day, index,
            event.occurredAt, event.occurredAt + 1, OpportunityStatus.COMPLETED,
            event.id,
        )
    }

    /**
     * actual is the share of the habit's listed entries that are completed; extra completed
     * entries count in both the numerator and the denominator. For example, two missed slots plus
     * one rescheduled completion give 1 of 3, about 0.333. With no completion, actual is -1.0 once
     * the day is finalized and 0.0 before that.
     */
    fun goodDay(state: PusulaState, habitId: String, day: String, now: Long): GoodDaySummary {
        val opportunities = opportunities(state, day, now).filter { it.habitId == habitId }
        val completed = opportunities.count { it.status == OpportunityStatus.COMPLETED }
        // The day is finalized when now has reached the latest closing among all listed entries,
        // including the extra completed ones, whose closing is their completion time plus 1 ms.
        val finalized = opportunities.isNotEmpty() && now >= opportunities.maxOf { it.closesAt }
        val actual = when {
            opportunities.isEmpty() -> 0.0
            completed > 0 -> completed.toDouble() / opportunities.size
            finalized -> -1.0
            else -> 0.0
        }
        // The promise dimension comes from the first entry's schedule version when that version
        // carries a criteria snapshot, otherwise from the habit. A habit that is not found gives
        // null and therefore promise 0.0.
        val habit = state.habits.firstOrNull { it.id == habitId }
        val criteriaSource = opportunities.firstOrNull()
            ?.let { opportunity -> state.scheduleVersions.firstOrNull { it.id == opportunity.scheduleVersionId } }
            ?.takeIf { it.hasCriteriaSnapshot }
        val promiseDimension = if (criteriaSource != null) criteriaSource.promiseDimensionId else habit?.promiseDimensionId
        // promise is all or nothing: 1.0 for any completion regardless of how many slots exist,
        // -1.0 for a finalized day without one, and 0.0 otherwise. intention below is 1.0 whenever
        // anything is listed.
        val promise = if (promiseDimension != null && opportunities.isNotEmpty()) {
            when { completed > 0 -> 1.0; finalized -> -1.0; else -> 0.0 }
        } else {
            0.0
        }
        return GoodDaySummary(
            habitId = habitId, day = day, planned = opportunities.size, completed = completed,
            intention = if (opportunities.isEmpty()) 0.0 else 1.0,
            actual = actual, promise = promise, finalized = finalized,
            opportunities = opportunities,
        )
    }

    /**
     * Walks back one local day at a time from today to the habit's creation day. A day with at
     * least one completion adds one, and the first finalized day without a completion ends the
     * walk. Days with nothing planned, and unfinished days without a completion such as a
     * still-open today, neither count nor break. For example, today open, yesterday completed and
     * the day before missed gives 1. Each step calls goodDay, which recomputes activeEvents and
     * every habit's opportunities.
     */
    fun streak(state: PusulaState, habitId: String, now: Long): Int {
        val habit = state.habits.firstOrNull { it.id == habitId } ?: return 0
        var day = date(state, now)
        val first = date(state, habit.createdAt)
        var streak = 0
        while (!day.isBefore(first)) {
            val summary = goodDay(state, habitId, day.toString(), now)
            if (summary.planned > 0) {
                if (summary.completed > 0) streak++
                else if (summary.finalized) return streak
            }
            day = day.minusDays(1)
        }
        return streak
    }

    /**
     * The public form computes activeEvents once; badPeriod and routes call the private overload
     * with a list they already hold.
     */
    fun badEffect(state: PusulaState, eventId: String): BadEventEffect? =
        badEffect(state, eventId, activeEvents(state))

    private fun badEffect(
        state: PusulaState,
        eventId: String,
        active: List<BehaviorEvent>,
    ): BadEventEffect? {
        // Only an active BAD_OCCURRENCE has an effect; a cancelled event, another kind, or an
        // unknown id gives null.
        val event = active.firstOrNull { it.id == eventId && it.kind == EventKind.BAD_OCCURRENCE }
            ?: return null
        val habitId = event.habitId ?: return null
        // Uses the version recorded on the event while that version still exists; otherwise uses
        // the version effective when the event occurred.
        val version = event.badHabitVersionId?.let { id -> state.badHabitVersions.firstOrNull { it.id == id } }
            ?: badVersionAt(state, habitId, event.occurredAt)
        // For each ruleId, only the latest version effective by the event time is considered, with
        // ties broken by the larger id. That version must be enabled and target this habit, so a
        // disabled latest version hides earlier enabled ones. Only rules with a qualifying source
        // event are kept.
        val rules = state.rules
            .filter { it.effectiveAt <= event.occurredAt }
            .groupBy { it.ruleId }
            .values
            .mapNotNull { versions ->
                versions.maxWithOrNull(compareBy<RelationRuleVersion> { it.effectiveAt }.thenBy { it.id })
            }
            .filter { it.enabled && it.targetHabitId == habitId }
            .mapNotNull { rule ->
                // Latest earlier source occurrence inside the rule's time window.
                val source = active.lastOrNull { prior ->
                    prior.kind == EventKind.BAD_OCCURRENCE && prior.habitId == rule.sourceHabitId &&
                        prior.occurredAt < event.occurredAt &&
                        event.occurredAt - prior.occurredAt < rule.windowMinutes * 60_000L
                } ?: return@mapNotNull null
                // The source must be strictly earlier and strictly inside the window. With
                // windowMinutes 30 (1,800,000 ms), a source 29 minutes earlier matches and one
                // exactly 30 minutes earlier does not. When the source and target habit are the
                // same, an earlier occurrence of the same habit can serve as the source.
                rule to source
            }
        // Counts this habit's occurrences in the version's period window up to and including this
        // event in active order, giving the running count at the event. The third occurrence of a
        // week counts 3 even if more follow later that week.
        val count = if (version == null) 0 else {
            val window = periodWindow(state, event.occurredAt, version.period)
            val eventIndex = active.indexOf(event)
            active.take(eventIndex + 1).count {
                it.kind == EventKind.BAD_OCCURRENCE && it.habitId == habitId &&
                    it.occurredAt in window.start until window.endExclusive
            }
        }
        // The threshold is exceeded only when the count is strictly above it: with threshold 2,
        // the second occurrence does not exceed it and the third does.
        val exceeded = version != null && count > version.alarmThreshold
        // Each matched rule adds its weight above 1 to a base of 1, with the total capped at 3.
        // Rules 1.5 and 2.0 give 2.5; rules 2.5 and 2.0 give 4.0, capped to 3.0. coerceIn limits
        // stored weights that never passed validateRule. impact is the negated multiplier, so an
        // occurrence with no rules weighs -1.
        val multiplier = minOf(3.0, 1.0 + rules.sumOf { it.first.multiplier.coerceIn(1.0, 3.0) - 1.0 })
        val alarm = alarm(exceeded, rules.size)
        return BadEventEffect(
            eventId = event.id,
            multiplier = multiplier,
            matchedRuleIds = rules.map { it.first.id },
            sourceEventIds = rules.map { it.second.id },
            exceedsThreshold = exceeded,
            alarm = alarm,
            impact = -multiplier,
            badHabitVersionId = version?.id,
            countAtEvent = count,
            thresholdAtEvent = version?.alarmThreshold,
        )
    }

    /**
     * Because && binds tighter than ||, the result is HIGH for an exceeded threshold together with
     * at least one relationship, or for two or more relationships. A single relationship alone, or
     * an exceeded threshold alone, gives ALARM.
     */
    private fun alarm(exceeds: Boolean, relationships: Int): AlarmLevel = when {
        exceeds && relationships > 0 || relationships > 1 -> AlarmLevel.HIGH
        exceeds || relationships > 0 -> AlarmLevel.ALARM
        else -> AlarmLevel.NONE
    }

    /**
     * Returns null when no frequency version is effective at now. The current version's period
     * sets the window even for events recorded under an older version. The summary alarm takes the
     * highest ordinal, so the declaration order of AlarmLevel decides which level wins.
     */
    fun badPeriod(state: PusulaState, habitId: String, now: Long): BadPeriodSummary? {
        val version = badVersionAt(state, habitId, now) ?: return null
        val window = periodWindow(state, now, version.period)
        val active = activeEvents(state)
        val events = active.filter {
            it.kind == EventKind.BAD_OCCURRENCE && it.habitId == habitId &&
                it.occurredAt in window.start until window.endExclusive && it.occurredAt <= now
        }
        val effects = events.mapNotNull { event -> badEffect(state, event.id, active) }
        val alarm = effects.maxByOrNull { it.alarm.ordinal }?.alarm ?: AlarmLevel.NONE
        return BadPeriodSummary(
            habitId = habitId,
            window = window,
            count = events.size,
            usualFrequency = version.usualFrequency,
            alarmThreshold = version.alarmThreshold,
            alarm = alarm,
            effects = effects
        )
    }

    /**
     * Throws when the area id is unknown. The last contact is the latest recorded contact up to
     * now, falling back to the stored approximate value only when no contact is recorded.
     */
    fun lifeAreaSummary(state: PusulaState, areaId: String, now: Long): LifeAreaSummary {
        val area = state.lifeAreas.firstOrNull { it.id == areaId }
            ?: throw IllegalArgumentException("Hayat alanı bulunamadı.")
        val window = periodWindow(state, now, area.period)
        val contacts = activeEvents(state).filter {
            it.kind == EventKind.LIFE_CONTACT && it.lifeAreaId == areaId && it.occurredAt <= now
        }
        val last = contacts.maxByOrNull { it.occurredAt }?.occurredAt ?: area.approximateLastContactAt
        val actual = contacts.count { it.occurredAt in window.start until window.endExclusive }
        // Counts completed periods below target, walking back until one met the target.
        var consecutive = 0
        // window.start - 1 is the last millisecond of the previous period, so the walk starts with
        // the period just before the current one. Only whole periods that begin at or after
        // trackedSince and have ended count. For example, with a monthly target of 2 and earlier
        // months holding 1, 0 and then 3 contacts, the result is 2.
        var previous = periodWindow(state, window.start - 1, area.period)
        while (previous.start >= area.trackedSince && previous.endExclusive <= now) {
            if (contacts.count { it.occurredAt in previous.start until previous.endExclusive } >= area.targetFrequency) break
            consecutive++
            previous = periodWindow(state, previous.start - 1, area.period)
        }
        // daysSinceContact counts local calendar days and is floored at 0 when the approximate
        // date lies after today. The contact is marked approximate only when no recorded contact
        // exists.
        return LifeAreaSummary(
            areaId = area.id,
            window = window,
            actualContacts = actual,
            targetContacts = area.targetFrequency,
            previousFrequency = area.previousFrequency,
            lastContactAt = last,
            lastContactIsApproximate = contacts.isEmpty() && last != null,
            daysSinceContact = last?.let { ChronoUnit.DAYS.between(date(state, it), date(state, now)).coerceAtLeast(0) },
            consecutiveBelowTargetPeriods = consecutive,
            projectProgress = state.progress.filter { it.projectId == area.deferredForProjectId && it.occurredAt <= now }
                .sortedByDescending { it.occurredAt }
        )
    }

    /**
     * The id is checked against every stored event, including cancelled ones, so an id stays taken
     * after its event is cancelled.
     */
    private fun requireNewEvent(state: PusulaState, eventId: String) {
        require(
            eventId.isNotBlank() &&
                state.events.none { it.id == eventId }
        ) { "Olay kimliği yeni ve boş olmayan bir değer olmalı." }
    }

    /**
     * The lower bound is inclusive: an event exactly at trackingStartedAt is accepted.
     */
    private fun requireTrackingStarted(state: PusulaState, now: Long) {
        require(now >= state.profile.trackingStartedAt) { "Takip başlangıcından önce kayıt eklenemez." }
    }

    /**
     * A live completion is accepted only while a slot of the habit is OPEN at now, optionally a
     * specific one. Before the first opening, after the last closing, or once every open slot is
     * done, it throws. Extra completed entries are never OPEN, so they are never chosen.
     * Dimensions come from the version's snapshot when present, else from the habit.
     */
    fun createGoodCompletion(
        state: PusulaState,
        habitId: String,
        now: Long,
        eventId: String,
        opportunityId: String? = null,
    ): BehaviorEvent {
        requireNewEvent(state, eventId)
        requireTrackingStarted(state, now)
        val habit = state.habits.firstOrNull { it.id == habitId && it.kind == HabitKind.GOOD }
            ?: throw IllegalArgumentException("İyi alışkanlık bulunamadı.")
        require(habit.createdAt <= now && (habit.archivedAt == null || now < habit.archivedAt)) { "Alışkanlık aktif değil." }
        val today = today(state, now)
        val open = opportunities(state, today, now).firstOrNull {
            it.habitId == habitId && it.status == OpportunityStatus.OPEN &&
                (opportunityId == null || it.id == opportunityId)
        } ?: throw IllegalArgumentException("Şu anda açık bir fırsat yok; geçmiş görev tamamlanamaz.")
        // first cannot fail here, because the slot's version id was taken from
        // state.scheduleVersions by opportunities.
        val version = state.scheduleVersions.first { it.id == open.scheduleVersionId }
        val dimensions = if (version.hasCriteriaSnapshot) {
            version.dimensionIds ?: emptyList()
        } else {
            habit.dimensionIds
        }
        return BehaviorEvent(
            id = eventId,
            kind = EventKind.GOOD_COMPLETION,
            occurredAt = now,
            habitId = habitId, opportunityId = open.id,
            scheduleVersionId = open.scheduleVersionId,
            dimensionIds = dimensions,
            reschedules = true,
        )
    }

    /**
     * Records a completion at a past instant, as used by createHistoricalEvent. Opportunities are
     * evaluated with now = at, so slot statuses and existing completions are judged as of that
     * moment.
     */
    fun recordGoodCompletion(
        state: PusulaState,
        habitId: String,
        at: Long,
        eventId: String,
    ): BehaviorEvent {
        requireNewEvent(state, eventId)
        requireTrackingStarted(state, at)
        val habit = state.habits.firstOrNull { it.id == habitId && it.kind == HabitKind.GOOD }
            ?: throw IllegalArgumentException("İyi alışkanlık bulunamadı.")
        require(habit.createdAt <= at && (habit.archivedAt == null || at < habit.archivedAt)) { "Alışkanlık aktif değil." }
        // Requires a version effective at or before `at`, which is stricter than opportunities,
        // where a version that takes effect later the same day also applies.
        val version = scheduleAt(state, habitId, at) ?: throw IllegalArgumentException("Önce programı oluştur.")
        // Prefers a slot OPEN at `at`, else the earliest-opening slot not yet completed, else no
        // slot at all. For example, with closings 08:00 and 20:00 both missed, an entry at 21:00
        // attaches to slot 0, which it then fills through the rescheduled-in-day rule. The stored
        // version id falls back to the version found above.
        val open = opportunities(state, today(state, at), at).firstOrNull {
            it.habitId == habitId && it.status == OpportunityStatus.OPEN
        } ?: opportunities(state, today(state, at), at).firstOrNull {
            it.habitId == habitId && it.status != OpportunityStatus.COMPLETED
        }
        return BehaviorEvent(
            id = eventId,
            kind = EventKind.GOOD_COMPLETION,
            occurredAt = at,
            habitId = habitId, opportunityId = open?.id,
            scheduleVersionId = open?.scheduleVersionId ?: version.id,
            dimensionIds = if (version.hasCriteriaSnapshot) version.dimensionIds ?: emptyList() else habit.dimensionIds,
            reschedules = true,
        )
    }

    /**
     * The note length is checked before the id and timing rules. A frequency version must be
     * effective at now, and its id is stored on the event so badEffect keeps using it after newer
     * versions appear. Dimensions come from the version when it lists any, else from the habit.
     */
    fun createBadOccurrence(
        state: PusulaState,
        habitId: String,
        now: Long,
        eventId: String,
        note: String = "",
    ): BehaviorEvent {
        require(note.length <= 2_000) { "Not en fazla 2000 karakter olabilir." }
        requireNewEvent(state, eventId)
        requireTrackingStarted(state, now)
        val habit = state.habits.firstOrNull { it.id == habitId && it.kind == HabitKind.BAD }
            ?: throw IllegalArgumentException("Kötü alışkanlık bulunamadı.")
        require(habit.createdAt <= now && (habit.archivedAt == null || now < habit.archivedAt)) { "Alışkanlık aktif değil." }
        val version = badVersionAt(state, habitId, now)
            ?: throw IllegalArgumentException("Önce sıklık anketini tamamla.")
        return BehaviorEvent(
            id = eventId,
            kind = EventKind.BAD_OCCURRENCE,
            occurredAt = now,
            habitId = habitId,
            badHabitVersionId = version.id,
            dimensionIds = version.dimensionIds ?: habit.dimensionIds,
            note = note,
        )
    }

    /**
     * Runs every occurrence check (BAD habit, active, version present) and only swaps the kind.
     * activeEvents' filters and badEffect treat an avoidance differently from an occurrence.
     */
    fun createAvoidance(
        state: PusulaState,
        habitId: String,
        now: Long,
        eventId: String,
        note: String = "",
    ): BehaviorEvent = createBadOccurrence(state, habitId, now, eventId, note)
        .copy(kind = EventKind.BAD_AVOIDANCE)

    /**
     * Returns a copy with the original id and does not call requireNewEvent. Appending the copy
     * would not change activeEvents, because distinctBy keeps the earlier stored event with that
     * id. Lengths are checked before trimming, so the 2000 characters include surrounding spaces.
     * Only active bad occurrences and avoidances can be reflected on.
     */
    fun reflect(
        state: PusulaState,
        eventId: String,
        note: String,
        revisit: Boolean,
        cost: String,
        alternative: String,
    ): BehaviorEvent {
        require(
            listOf(note, cost, alternative).all { it.length <= 2_000 }
        ) { "Her not en fazla 2000 karakter olabilir." }
        val original = activeEvents(state).firstOrNull {
            it.id == eventId && it.kind in listOf(EventKind.BAD_OCCURRENCE, EventKind.BAD_AVOIDANCE)
        } ?: throw IllegalArgumentException("Bu kayıt artık değerlendirmeye açık değil.")
        return original.copy(
            note = note.trim(), revisit = revisit, costNote = cost.trim(),
            alternativeNote = alternative.trim(),
        )
    }

    /**
     * The original must still be active, so a second undo of the same event throws. The 0..10,000
     * ms window is inclusive and matches isValidCancellation: an undo at exactly 10 s is accepted
     * and one at 10.001 s is rejected.
     */
    fun createCancellation(
        state: PusulaState,
        cancelledEventId: String,
        now: Long,
        eventId: String,
    ): BehaviorEvent {
        requireNewEvent(state, eventId)
        requireTrackingStarted(state, now)
        val original = activeEvents(state).firstOrNull {
            it.id == cancelledEventId &&
                it.kind in quickUndoKinds
        } ?: throw IllegalArgumentException("Bu olay geri alınamaz.")
        require(now - original.occurredAt in 0..10_000) { "10 saniyelik geri alma süresi doldu." }
        return BehaviorEvent(
            id = eventId,
            kind = EventKind.CANCELLATION, occurredAt = now, cancelledEventId = original.id
        )
    }

    /**
     * Delegates to the normal factories with occurredAt as their now, so each factory's rules
     * (tracking started, habit active, version present) are checked at the historical instant
     * rather than today. A single behavior gets an empty note. The result is stamped with
     * recordedAt = now, which isValidCancellation later uses as the earliest time a history
     * cancellation can target it.
     */
    fun createHistoricalEvent(
        state: PusulaState,
        kind: EventKind,
        targetId: String,
        occurredAt: Long,
        now: Long,
        id: String,
        reason: String,
        title: String = "",
        score: Int = 0,
        dimensions: List<String> = emptyList(),
    ): BehaviorEvent {
        require(occurredAt <= now) { "Geleceğe gerçekleşmiş davranış eklenemez." }
        require(reason.isNotBlank() && reason.length <= 2_000) { "Düzeltme nedenini yaz (en fazla 2000 karakter)." }
        val event = when (kind) {
            EventKind.GOOD_COMPLETION -> recordGoodCompletion(state, targetId, occurredAt, id)
            EventKind.BAD_OCCURRENCE -> createBadOccurrence(state, targetId, occurredAt, id)
            EventKind.BAD_AVOIDANCE -> createAvoidance(state, targetId, occurredAt, id)
            EventKind.LIFE_CONTACT -> createLifeContact(state, targetId, occurredAt, id)
            EventKind.SINGLE_BEHAVIOR -> createSingleBehavior(state, title, score, dimensions, "", occurredAt, id)
            else -> throw IllegalArgumentException("Bu tür tarihçeden eklenemez.")
        }
        // Rejects the entry when any active completion, including one made after occurredAt,
        // already holds the chosen slot. recordGoodCompletion only saw completions up to
        // occurredAt when it chose the slot.
        val opportunityFree = event.opportunityId == null || activeEvents(state).none {
            it.opportunityId == event.opportunityId && it.kind == EventKind.GOOD_COMPLETION
        }
        require(opportunityFree) { "Bu planlı tekrar zaten tamamlanmış." }
        return event.copy(recordedAt = now, correctionReason = reason.trim())
    }

    /**
     * Returns the cancellation first and the replacement second. The replacement is validated
     * against a state that already holds the cancellation, so the original is inactive and its
     * slot is free. The cancellation id is derived from id with a "-cancel" suffix and must itself
     * be unused. Kinds that createHistoricalEvent refuses, such as RECOVERY, make the whole
     * correction throw, and no event is returned.
     */
    fun correctHistoricalEvent(
        state: PusulaState,
        targetId: String,
        occurredAt: Long,
        now: Long,
        id: String,
        reason: String,
    ): List<BehaviorEvent> {
        // The target is the habit id, else the life area id, else an empty string; the notes of
        // the original are copied onto the replacement.
        val original = activeEvents(state).firstOrNull { it.id == targetId }
            ?: throw IllegalArgumentException("Kayıt artık düzeltilemez.")
        val cancellation = cancelHistoricalEvent(state, targetId, now, "$id-cancel", reason)
        val replacement = createHistoricalEvent(
            state.copy(events = state.events + cancellation), original.kind,
            original.habitId ?: original.lifeAreaId.orEmpty(), occurredAt, now, id,
            reason, original.behaviorTitle, original.personalScore ?: 0,
            original.dimensionIds ?: emptyList(),
        ).copy(
            note = original.note, revisit = original.revisit,
            costNote = original.costNote, alternativeNote = original.alternativeNote
        )
        return listOf(cancellation, replacement)
    }

    /**
     * Any active event can be cancelled with a reason, at any time at or after it was recorded (or
     * occurred when recordedAt is null). These are the same conditions isValidCancellation applies
     * later. Cancellation records are never active, so they cannot be targeted.
     */
    fun cancelHistoricalEvent(
        state: PusulaState,
        targetId: String,
        now: Long,
        id: String,
        reason: String,
    ): BehaviorEvent {
        requireNewEvent(state, id)
        requireTrackingStarted(state, now)
        require(reason.isNotBlank() && reason.length <= 2_000) { "İptal nedenini yaz (en fazla 2000 karakter)." }
        val original = activeEvents(state).firstOrNull { it.id == targetId }
            ?: throw IllegalArgumentException("Kayıt zaten iptal edilmiş veya bulunamadı.")
        require(now >= (original.recordedAt ?: original.occurredAt)) { "Kayıt zamanından önce iptal edilemez." }
        return BehaviorEvent(
            id = id,
            kind = EventKind.HISTORY_CANCELLATION, occurredAt = now,
            cancelledEventId = targetId,
            recordedAt = now,
            correctionReason = reason.trim(),
        )
    }

    /**
     * The related event must be an active occurrence of the step's own habit. Only one recovery is
     * allowed per related event: any active event that links to it and has a recovery step blocks
     * a second one, including a LINKED_GOOD completion.
     */
    fun createRecovery(
        state: PusulaState,
        recoveryStepId: String,
        relatedEventId: String,
        now: Long,
        eventId: String,
    ): BehaviorEvent {
        requireNewEvent(state, eventId)
        requireTrackingStarted(state, now)
        val step = state.recoverySteps.firstOrNull { it.id == recoveryStepId }
            ?: throw IllegalArgumentException("Dönüş adımı bulunamadı.")
        val original = activeEvents(state).firstOrNull {
            it.id == relatedEventId && it.kind == EventKind.BAD_OCCURRENCE &&
                it.habitId == step.habitId
        } ?: throw IllegalArgumentException("Dönüşün bağlı olduğu olay bulunamadı.")
        require(now >= original.occurredAt) { "Dönüş olaydan önce olamaz." }
        require(
            activeEvents(state).none {
                it.relatedEventId == relatedEventId && it.recoveryStepId != null
            }
        ) { "Bu olay için dönüş zaten kaydedildi." }
        // STANDALONE builds a RECOVERY event directly. LINKED_GOOD goes through
        // createGoodCompletion, so the linked habit must have an OPEN slot right now, and the
        // result is then tagged with the step and the related event. ABSTENTION is always refused.
        return when (step.kind) {
            RecoveryKind.STANDALONE -> BehaviorEvent(
                id = eventId,
                kind = EventKind.RECOVERY, occurredAt = now, habitId = step.habitId,
                recoveryStepId = step.id, dimensionIds = step.dimensionIds,
                relatedEventId = original.id,
            )
            RecoveryKind.LINKED_GOOD -> createGoodCompletion(
                state, step.linkedGoodHabitId
                    ?: throw IllegalArgumentException("Bağlı iyi alışkanlık seçilmedi."), now, eventId
            ).copy(recoveryStepId = step.id, relatedEventId = original.id)
            RecoveryKind.ABSTENTION -> throw IllegalArgumentException(
                "Bir sonraki olayı yapmamak düğmeyle tamamlanmaz; sıklık kayıtlarından izlenir."
            )
        }
    }

    /**
     * Contacts before trackedSince are refused, so earlier history exists only as the area's
     * approximate last contact.
     */
    fun createLifeContact(
        state: PusulaState,
        areaId: String,
        now: Long,
        eventId: String,
        note: String = "",
    ): BehaviorEvent {
        requireNewEvent(state, eventId)
        requireTrackingStarted(state, now)
        val area = state.lifeAreas.firstOrNull { it.id == areaId }
            ?: throw IllegalArgumentException("Hayat alanı bulunamadı.")
        require(now >= area.trackedSince) { "Başlangıçtan önceki tahminler kayıt değildir." }
        return BehaviorEvent(
            id = eventId,
            kind = EventKind.LIFE_CONTACT,
            occurredAt = now,
            lifeAreaId = areaId,
            note = note,
            dimensionIds = area.dimensionIds,
        )
    }

    /**
     * The title length is checked before trimming, so surrounding spaces count toward 200. The
     * note check has no message of its own, so Kotlin's default require message is used. Every
     * dimension must exist in state.dimensions and appear only once.
     */
    fun createSingleBehavior(
        state: PusulaState,
        title: String,
        score: Int,
        dimensions: List<String>,
        note: String,
        now: Long,
        id: String,
    ): BehaviorEvent {
        requireNewEvent(state, id)
        requireTrackingStarted(state, now)
        require(
            title.isNotBlank() &&
                title.length <= 200
        ) { "Davranışın adını yaz." }
        require(
            score in -10..10
        ) { "Puan \u221210 ile 10 arasında olmalı." }
        require(note.length <= 2_000)
        require(
            dimensions.isNotEmpty() &&
                dimensions.distinct().size == dimensions.size &&
                dimensions.all { selected ->
                    state.dimensions.any { it.id == selected }
                }
        ) { "Geçerli bir hayat boyutu seç." }
        return BehaviorEvent(
            id = id, kind = EventKind.SINGLE_BEHAVIOR,
            occurredAt = now, behaviorTitle = title.trim(),
            personalScore = score, dimensionIds = dimensions, note = note
        )
    }

    /**
     * Produces one RoutePoint per local day per dimension, from fromDay through the earlier of
     * toDay and today. The span may be at most 3,660 days. Bad effects are computed once, up
     * front, for occurrences in the range, using only events up to now.
     */
    fun routes(
        state: PusulaState,
        fromDay: String,
        toDay: String,
        now: Long
    ): List<RoutePoint> {
        val from = LocalDate.parse(fromDay)
        val to = LocalDate.parse(toDay)
        require(!to.isBefore(from)) { "Tarih aralığı ters." }
        require(ChronoUnit.DAYS.between(from, to) <= 3_660) { "Tek seferde en çok 10 yıllık rota gösterilir." }
        val active = activeEvents(state).filter { it.occurredAt <= now }
        val effects = active.filter {
            it.kind == EventKind.BAD_OCCURRENCE && it.occurredAt >= midnight(state, from) &&
                it.occurredAt < midnight(state, to.plusDays(1))
        }.associate { it.id to badEffect(state, it.id, active) }
        return buildList {
            var day = from
            // A range starting after today yields an empty list; a range ending after today stops
            // at today.
            while (!day.isAfter(to) && !day.isAfter(date(state, now))) {
                val dayString = day.toString()
                // Events are grouped by their local day for each day in turn, which scans the
                // whole active list once per day.
                val events = active.filter { date(state, it.occurredAt) == day }
                // goodDay runs for every GOOD habit; opportunities already drops habits that did
                // not exist on that day, so those summaries are empty and contribute zero.
                val goodHabits = state.habits.filter { it.kind == HabitKind.GOOD }
                    .associate { it.id to goodDay(state, it.id, dayString, now) }
                // The version of the first entry decides which dimension snapshot applies to the
                // habit on that day.
                val scheduleByHabit = goodHabits.mapValues { (_, summary) ->
                    summary.opportunities.firstOrNull()
                        ?.let { opportunity -> state.scheduleVersions.firstOrNull { it.id == opportunity.scheduleVersionId } }
                }
                for (dimension in state.dimensions) {
                    val singles = events.filter {
                        it.kind == EventKind.SINGLE_BEHAVIOR && dimension.id in it.dimensionIds.orEmpty() &&
                            it.personalScore in -10..10
                    }
                    // A habit counts toward a dimension through its version snapshot when the
                    // version has one, otherwise through its own dimensions, and also through its
                    // own dimensions when it has no entry that day.
                    val goodSources = state.habits.filter { habit ->
                        habit.kind == HabitKind.GOOD &&
                                (
                                    scheduleByHabit[habit.id]?.let { version ->
                                        if (version.hasCriteriaSnapshot) version.dimensionIds ?: emptyList() else habit.dimensionIds
                                    } ?: habit.dimensionIds
                                    ).contains(dimension.id)
                    }
                    // The dimensions of an occurrence come first from the event itself, then from
                    // its recorded version, then from its habit; an event with none of these
                    // matches no dimension.
                    val badSources = events.filter {
                        it.kind == EventKind.BAD_OCCURRENCE &&
                            (
                                it.dimensionIds ?: it.badHabitVersionId
                                    ?.let { id -> state.badHabitVersions.firstOrNull { it.id == id } }
                                    ?.dimensionIds
                                ?: state.habits.firstOrNull { habit -> habit.id == it.habitId }?.dimensionIds
                                ?: emptyList()
                                    ).contains(dimension.id)
                    }
                    val recoverySources = events.filter {
                        it.kind == EventKind.RECOVERY &&
                            (
                                it.dimensionIds ?: state.recoverySteps.firstOrNull { step ->
                                    step.id == it.recoveryStepId
                                }?.dimensionIds ?: emptyList()
                                ).contains(dimension.id)
                    }
                    val promiseSources = state.habits.filter { habit ->
                        val criteriaSource = scheduleByHabit[habit.id]?.takeIf { it.hasCriteriaSnapshot }
                        val promiseDimension = if (criteriaSource != null) criteriaSource.promiseDimensionId else habit.promiseDimensionId
                        habit.kind == HabitKind.GOOD &&
                                promiseDimension == dimension.id
                    }
                    // An area adds intention from the first day that ends after its trackedSince.
                    val lifeAreas = state.lifeAreas.filter {
                        dimension.id in it.dimensionIds && midnight(state, day.plusDays(1)) > it.trackedSince
                    }
                    val lifeContacts = events.filter {
                        it.kind == EventKind.LIFE_CONTACT &&
                            (
                                it.dimensionIds ?: state.lifeAreas.firstOrNull { area ->
                                    area.id == it.lifeAreaId
                                }?.dimensionIds ?: emptyList()
                                ).contains(dimension.id)
                    }
                    // goodActual adds each habit's completion ratio (which may be -1.0) and
                    // positive single scores scaled by a tenth, so a score of 7 adds 0.7.
                    // badActual adds each occurrence's impact, -1.0 when no effect is known, and
                    // negative single scores scaled the same way, so -4 adds -0.4.
                    add(
                        RoutePoint(
                            day = dayString, dimensionId = dimension.id,
                            goodIntention = goodSources.sumOf { goodHabits.getValue(it.id).intention },
                            goodActual = goodSources.sumOf { goodHabits.getValue(it.id).actual } +
                                    singles.sumOf { (it.personalScore ?: 0).coerceAtLeast(0) / 10.0 },
                            badActual = badSources.sumOf { (effects[it.id]?.impact ?: -1.0) } +
                                    singles.sumOf { (it.personalScore ?: 0).coerceAtMost(0) / 10.0 },
                            recoveryActual = recoverySources.size.toDouble(),
                            promiseActual = promiseSources.sumOf { goodHabits.getValue(it.id).promise },
                            lifeIntention = lifeAreas.sumOf {
                                // The period target is spread over the days of the period holding
                                // this day. A weekly target of 3 gives about 0.43 per day; a
                                // monthly target of 2 in a 30-day month gives about 0.067. The
                                // divisor is floored at 1.
                                val window = periodWindow(
                                    state,
                                    midnight(state, day), it.period
                                )
                                val daysInPeriod = ChronoUnit.DAYS.between(
                                    date(state, window.start),
                                    date(state, window.endExclusive)
                                ).coerceAtLeast(1)
                                it.targetFrequency / daysInPeriod.toDouble()
                            },
                            lifeActual = lifeContacts.size.toDouble(),
                            evidenceIds = (
                                    goodSources.flatMap { habit ->
                                        goodHabits.getValue(habit.id).opportunities.mapNotNull {
                                            // Each slot supplies its completion id, or its own id
                                            // when missed; open and future slots supply nothing.
                                            // distinct removes ids that are listed both as good
                                            // and as promise evidence.
                                            it.completionEventId ?: it.id.takeIf { _ -> it.status == OpportunityStatus.MISSED }
                                        }
                                    } +
                                    badSources.map { it.id } +
                                    recoverySources.map { it.id } +
                                    lifeContacts.map { it.id } +
                                    promiseSources.flatMap { habit ->
                                        goodHabits.getValue(habit.id).opportunities.mapNotNull {
                                            it.completionEventId
                                                ?: it.id.takeIf { _ -> it.status == OpportunityStatus.MISSED }
                                        }
                                    } +
                                    singles.map { it.id }
                                    ).distinct()
                        )
                    )
                }
                day = day.plusDays(1)
            }
        }
    }

    /**
     * The observed span is at most the last 28 local days including today, starting no earlier
     * than the day tracking started. maxOf here returns a Comparable, so it is cast back to
     * LocalDate. For example, tracking started ten days ago gives 11 observed days; a start after
     * today gives 0.
     */
    fun futureStories(state: PusulaState, now: Long, selectedHabitId: String? = null): List<FutureStory> {
        val currentDay = date(state, now)
        // At most the last 28 calendar days, never before tracking started.
        val observedStart = maxOf(
            currentDay.minusDays(27), date(state, state.profile.trackingStartedAt),
        ) as LocalDate
        val observedDays = if (observedStart.isAfter(currentDay)) {
            0
        } else {
            (ChronoUnit.DAYS.between(observedStart, currentDay) + 1).toInt()
        }
        val observedEvents = activeEvents(state).filter {
            it.occurredAt >= midnight(state, observedStart) && it.occurredAt <= now
        }
        // The habit for the small-change scenario is the requested one, else the first BAD habit,
        // else the first habit, else none.
        val selected = state.habits.firstOrNull { it.id == selectedHabitId }
            ?: state.habits.firstOrNull { it.kind == HabitKind.BAD }
            ?: state.habits.firstOrNull()
        val evidence = mutableListOf<String>()
        val observations = mutableListOf<String>()
        val personalGoals = mutableListOf<String>()
        // Only habits alive at now are described. GOOD habits total planned and completed entries
        // over the observed days since their creation. Other habits count active BAD_OCCURRENCE
        // events in the span; avoidances are not counted.
        state.habits.filter { it.createdAt <= now && (it.archivedAt == null || it.archivedAt > now) }.forEach { habit ->
            if (habit.kind == HabitKind.GOOD) {
                val first = maxOf(observedStart, date(state, habit.createdAt)) as LocalDate
                var planned = 0
                var completed = 0
                var day = first
                while (!day.isAfter(currentDay)) {
                    val summary = goodDay(state, habit.id, day.toString(), now)
                    planned += summary.planned
                    completed += summary.completed
                    day = day.plusDays(1)
                }
                observations += if (planned > 0) {
                    "${habit.name}: $planned fırsatın $completed tanesi zamanında tamamlandı."
                } else {
                    "${habit.name}: henüz gözlenmiş planlı fırsat yok."
                }
            } else {
                val count = observedEvents.count { event ->
                    event.kind == EventKind.BAD_OCCURRENCE && event.habitId == habit.id
                }
                observations += "${habit.name}: takip edilen dönemde $count olay kaydedildi."
            }
            if (habit.desiredFuture.isNotBlank()) personalGoals += "${habit.name} için istediğin hayat: ${habit.desiredFuture}"
            if (habit.concern.isNotBlank()) evidence += "Kendi endişen — ${habit.name}: ${habit.concern}"
        }
        // Every life area is summarised, and lifeAreaSummary throws only for an unknown id, which
        // cannot happen when iterating state.lifeAreas.
        state.lifeAreas.forEach { area ->
            val summary = lifeAreaSummary(state, area.id, now)
            observations += "${area.name}: bu dönemde ${summary.actualContacts}/${summary.targetContacts} temas; " +
                    "${summary.consecutiveBelowTargetPeriods} tamamlanmış dönem hedefin altında."
            if (area.desiredFuture.isNotBlank()) personalGoals += "${area.name} için istediğin hayat: ${area.desiredFuture}"
        }
        // The evidence list keeps the user's own concerns first, followed by every observation
        // line.
        evidence += observations
        val noHistory = observedEvents.isEmpty()
        val assumptions = listOf(
            "Son en çok 28 takvim günü kullanılır; gözlenen süre $observedDays gün.",
            "Takip başlangıcından sonraki kayıtsız kötü alışkanlık dönemleri sıfır olay sayılır.",
            "İlk anket ve eski ritim gerçek geçmiş olayları üretmez.",
            "Bu bir davranış hikâyesidir; hastalık, ameliyat, ölüm veya sosyal sonuç tahmini değildir.",
        )
        // Produces one story for each of the two ages and each ScenarioKind. When birthYear is
        // positive, the label adds birthYear plus the age. All stories share the same evidence
        // copy and the same base assumptions, and each scenario adds one assumption of its own.
        return listOf(50, 55).flatMap { age ->
            val label = if (state.profile.birthYear > 0) "$age yaşındaki (${state.profile.birthYear + age})" else "$age yaşındaki"
            ScenarioKind.entries.map { kind ->
                FutureStory(
                    age = age, scenario = kind,
                    title = when (kind) {
                        ScenarioKind.CURRENT -> "$age yaş — mevcut düzen"
                        ScenarioKind.SMALL_CHANGE -> "$age yaş — küçük değişiklik"
                        ScenarioKind.TARGET -> "$age yaş — hedeflenen düzen"
                    },
                    text = buildString {
                        append("${state.profile.name}, $label hayatını düşün. ")
                        append(
                            if (noHistory) {
                                "Henüz gerçekleşmiş davranış kaydı yok; kişisel eğilim çıkarmak için yeterli veri yok. "
                            } else {
                                "Son $observedDays günün kayıtları bugünkü düzenini gösteriyor. "
                            }
                        )
                        append(
                            when (kind) {
                                ScenarioKind.CURRENT ->
                                    "Bu düzen sürerse, aynı davranış ritminin izini taşımaya devam ettiğin bir hayatı hayal edebilirsin."
                                ScenarioKind.SMALL_CHANGE -> selected?.let {
                                    if (it.kind == HabitKind.GOOD) {
                                        "Bugünden başlayarak ${it.name} için her planlı gün en az bir zamanında tamamlanma varsayılıyor. " +
                                                "Diğer davranışların bugünkü ritminde kalıyor."
                                    } else {
                                        "Bugünden başlayarak ${it.name} kişisel hedef sıklığına inerken diğer davranışların bugünkü ritminde kalıyor."
                                    }
                                } ?: "Bir davranış seçildiğinde küçük değişikliğin ayrı rotası gösterilecek."
                                ScenarioKind.TARGET -> "Bütün planlı fırsatların tamamlandığı, azaltmak istediğin davranışların kişisel hedef sıklıklarına indiği ve hayat alanlarının istediğin ritme ulaştığı bir düzen varsayılıyor."
                            }
                        )
                        append(
                            if (personalGoals.isEmpty()) {
                                " İstediğin hayatı kendi cümlelerinle tanımlayabilirsin."
                            } else {
                                " ${personalGoals.joinToString(" ")}"
                            }
                        )
                    },
                    evidence = evidence.toList(),
                    assumptions = assumptions + when (kind) {
                        ScenarioKind.CURRENT ->
                            listOf("Mevcut kayıt sıklığının sürmesi varsayılır.")
                        ScenarioKind.SMALL_CHANGE -> {
                            val subject = selected?.name ?: "seçilecek davranış"
                            listOf("Yalnızca $subject değişir; geçmiş silinmez.")
                        }
                        ScenarioKind.TARGET -> listOf(
                            "Kişisel hedeflerin tamamına ulaşılması varsayılır; geçmiş silinmez."
                        )
                    },
                    observedDays = observedDays,
                )
            }
        }
    }
}
