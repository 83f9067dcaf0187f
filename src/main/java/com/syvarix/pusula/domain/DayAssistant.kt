/*
 * Decides when a day-tracking assistant may prompt the user, and finds routines in past entries.
 * Every timestamp is in epoch milliseconds and is read in a time zone the caller passes in. canAsk
 * gates each prompt. afterTimeout lengthens the cooldown that canAsk checks. windows turns lock
 * and unlock signals into screen-off spans that no entry covers. patterns turns confirmed entries
 * into RoutinePattern values, which matches then tests against a new start time. The object keeps
 * no state, so each call works only from its arguments.
 */
package com.syvarix.pusula.domain

import java.time.Instant
import java.time.ZoneId

object DayAssistant {
    /**
     * 90 days in milliseconds: 90 × 86,400,000 = 7,776,000,000.
     */
    const val RETENTION = 90L * 86_400_000L

    /**
     * From the second miss on, the cooldown is set to at least two hours after now, and a later
     * existing cooldown is kept. For example, unanswered 1, now 0 and cooldown 0 give (2,
     * 7,200,000).
     */
    fun afterTimeout(now: Long, unanswered: Int, cooldownUntil: Long): Pair<Int, Long> {
        val count = unanswered + 1
        return count to if (count >= 2) maxOf(cooldownUntil, now + 2 * 3_600_000L) else cooldownUntil
    }

    private fun local(at: Long, zone: String) =
        Instant.ofEpochMilli(at).atZone(ZoneId.of(zone))

    fun isQuiet(now: Long, zone: String, sleep: Int, wake: Int): Boolean {
        val time = local(now, zone).toLocalTime()
        val minute = time.hour * 60 + time.minute
        // Minutes count from local midnight. If sleep is less than wake, the quiet range is
        // [sleep, wake). Otherwise it wraps past midnight: with sleep 1380 and wake 420, 1410 and
        // 419 are quiet but 420 is not. If sleep equals wake, every minute is quiet.
        return if (sleep < wake) minute in sleep until wake else minute >= sleep || minute < wake
    }

    /**
     * Every check must pass: not paused, fewer than 20 prompts today, and today's local ISO date
     * not equal to mutedDay. The cooldown must have passed and 30 minutes must have gone by since
     * the last prompt, if there was one. The time must be outside quiet hours, with no sleep or
     * exercise signal running, which counts 15 minutes after its end.
     */
    fun canAsk(
        now: Long, zone: String, sleep: Int, wake: Int, todayCount: Int,
        lastAsked: Long?, cooldownUntil: Long, mutedDay: String, paused: Boolean,
        signals: List<DaySignal>,
    ) = !paused &&
        todayCount < 20 &&
        mutedDay != local(now, zone).toLocalDate().toString() &&
        now >= cooldownUntil &&
        (lastAsked == null || now - lastAsked >= 30 * 60_000L) &&
        !isQuiet(now, zone, sleep, wake) &&
        signals.none {
            it.kind in listOf("health_sleep", "health_exercise") &&
                now >= it.at && now < it.end + 15 * 60_000L
        }

    // Screen-off periods that no existing entry overlaps, tagged with the last nearby location.
    fun windows(
        signals: List<DaySignal>, entries: List<DayEntry>, since: Long, now: Long,
    ): List<QuestionWindow> {
        // Holds the first lock time since the last unlock, so repeated lock signals keep the
        // earliest one.
        var locked: Long? = null
        // Pairing only works in time order, and the location lookup below relies on this order
        // too.
        val ordered = signals.sortedBy { it.at }
        return ordered.mapNotNull { signal ->
            when (signal.kind) {
                "locked", "screen_off" -> { locked = locked ?: signal.at; null }
                "unlocked", "screen_on" -> {
                    val start = locked
                    locked = null
                    // The pending lock is cleared even when the span is rejected. Spans that start
                    // before since or end after now are dropped.
                    if (start == null || start < since || signal.at > now) return@mapNotNull null
                    val duration = signal.at - start
                    // Keeps spans from 20 minutes to 16 hours, both ends included.
                    if (duration !in 20 * 60_000L..16 * 3_600_000L) return@mapNotNull null
                    // The overlap test is half-open, so an entry that only touches the span does
                    // not block it.
                    if (entries.any { it.start < signal.at && it.end > start }) return@mapNotNull null
                    QuestionWindow(
                        start, signal.at,
                        ordered.lastOrNull {
                            // Because the list is sorted, this picks the latest location at or
                            // before the lock and less than 30 minutes older. With no match, the
                            // place is an empty string.
                            it.kind == "location" && it.at <= start && start - it.at < 30 * 60_000L
                        }?.place.orEmpty(),
                    )
                }
                "device_startup", "device_shutdown" -> { locked = null; null }
                else -> null
            }
        }.distinctBy { it.start to it.end }
    }

    /**
     * Distance on a 1440-minute circular clock: 1430 and 10 give min(1420, 20) = 20.
     */
    private fun distance(a: Int, b: Int) = minOf(kotlin.math.abs(a - b), 1_440 - kotlin.math.abs(a - b))

    fun patterns(entries: List<DayEntry>, now: Long, zone: String): List<RoutinePattern> {
        val valid = entries
            .filter {
                // Keeps confirmed entries with an activity that start within the last 56 days, up
                // to now, and last longer than zero.
                it.confirmed && it.activity.isNotBlank() &&
                    now - 56L * 86_400_000L <= it.start && it.start <= now &&
                    it.end > it.start
            }
        return valid
            .groupBy { Triple(it.activity, local(it.start, zone).dayOfWeek.value, it.place) }
            .flatMap { group ->
                val clusters = mutableListOf<MutableList<DayEntry>>()
                // Newest first, so each cluster's first element is its latest entry. An entry
                // joins the first cluster whose anchor is within 60 minutes, or it starts a new
                // cluster.
                group.value.sortedByDescending { it.start }.forEach { entry ->
                    val minute = local(entry.start, zone).let { it.hour * 60 + it.minute }
                    val old = clusters.firstOrNull {
                        distance(local(it.first().start, zone).let { time -> time.hour * 60 + time.minute }, minute) <= 60
                    }
                    if (old == null) clusters.add(mutableListOf(entry)) else old.add(entry)
                }
                clusters.mapNotNull { cluster ->
                    val days = cluster.map { local(it.start, zone).toLocalDate() }.distinct().size
                    // A cluster needs entries on at least 3 distinct local dates.
                    if (days < 3) return@mapNotNull null
                    val recent = cluster.sortedByDescending { it.start }.take(5)
                    val minute = recent.first().let { local(it.start, zone).let { time -> time.hour * 60 + time.minute } }
                    // Counts valid entries of any activity on this weekday within an hour of the
                    // anchor, at the same place unless the group's place is blank.
                    val sameBucket = valid.filter { entry ->
                        local(entry.start, zone).dayOfWeek.value == group.key.second &&
                            distance(
                                local(entry.start, zone).let { it.hour * 60 + it.minute },
                                minute,
                            ) <= 60 &&
                            (group.key.third.isBlank() || entry.place == group.key.third)
                    }
                    // Duration is the mean, in whole minutes, of up to the 5 latest entries.
                    RoutinePattern(
                        "${group.key.first}|${group.key.second}|${minute / 60}|${group.key.third}",
                        group.key.first, group.key.second, minute,
                        recent.map { (it.end - it.start) / 60_000L }.average().toInt(),
                        days,
                        sameBucket.map { local(it.start, zone).toLocalDate() }.distinct().size,
                        group.key.third,
                    )
                }
            }
            .plus(
                // General habits without a fixed weekday.
                valid.groupBy { it.activity to it.place }.mapNotNull { group ->
                    val latest = group.value.maxBy { it.start }
                    // These habits have weekday 0. They are anchored on the latest entry's time of
                    // day, and only entries within an hour of it are counted.
                    val lastMinute = local(latest.start, zone).let { it.hour * 60 + it.minute }
                    val recent = group.value.filter {
                        distance(local(it.start, zone).let { time -> time.hour * 60 + time.minute }, lastMinute) <= 60
                    }
                    val days = recent.map { local(it.start, zone).toLocalDate() }.distinct().size
                    if (days < 3) return@mapNotNull null
                    val sameBucket = valid.filter { entry ->
                        distance(
                            local(entry.start, zone).let { it.hour * 60 + it.minute },
                            lastMinute,
                        ) <= 60 &&
                            (group.key.second.isBlank() || entry.place == group.key.second)
                    }
                    RoutinePattern(
                        "${group.key.first}|0|${lastMinute / 60}|${group.key.second}",
                        group.key.first, 0, lastMinute,
                        recent.map { (it.end - it.start) / 60_000L }.average().toInt(),
                        days,
                        sameBucket.map { local(it.start, zone).toLocalDate() }.distinct().size,
                        group.key.second,
                    )
                },
            )
            .filter(RoutinePattern::reliable)
            .sortedByDescending { it.weekday != 0 }
    }

    /**
     * Weekday 0 or a blank place matches anything. The time of day must be within 60 circular
     * minutes.
     */
    fun matches(pattern: RoutinePattern, start: Long, zone: String, place: String): Boolean {
        val time = local(start, zone)
        return (pattern.weekday == 0 || pattern.weekday == time.dayOfWeek.value) &&
            distance(pattern.minute, time.hour * 60 + time.minute) <= 60 &&
            (pattern.place.isBlank() || pattern.place == place)
    }
}
