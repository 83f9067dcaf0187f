/*
 * Parses, checks, merges and summarises per-device work logs. decode checks a JSON envelope's
 * size, format, version and SHA-256 digest, then unpacks the inner WorkData and runs validate on
 * it. merge runs validate on the incoming data, folds it into the archive entry for its device,
 * trims old records with retain, then checks the device count, every device and the encoded size.
 * totals sweeps the archived activity ranges inside a time window and returns per-project working
 * time, idle time, prompt counts and response waits.
 */
package com.syvarix.pusula.domain

import java.security.MessageDigest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object Worklog {
    /**
     * encodeDefaults keeps default-valued fields in the output, so the size check in merge
     * measures the full JSON.
     */
    val json = Json { encodeDefaults = true }
    const val MAX_BYTES = 32 * 1024 * 1024
    /**
     * Ninety days in milliseconds, used by retain as the age cutoff.
     */
    const val RETENTION = 90L * 24 * 60 * 60 * 1000
    private val channels = setOf("codex", "antigravity")
    private val sha256Pattern = Regex("[a-f0-9]{64}")
    /**
     * Joins a device and a source id with a colon; key uses this as the lookup into the archive's
     * mappings.
     */
    fun scope(device: String, key: String) = "$device:$key"

    /**
     * Returns 64 lowercase hex characters, which is the form sha256Pattern accepts.
     */
    fun sha256(text: String) = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun decode(text: String, now: Long): WorkData {
        // The limit is checked on UTF-8 bytes before any parsing, so an oversized package is
        // rejected without being decoded.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "Paket 32 MiB sınırını aşıyor." }
        val envelope = json.decodeFromString<WorkEnvelope>(text)
        require(envelope.format == "pusula-worklog" && envelope.version == 1) { "Desteklenmeyen çalışma paketi." }
        // The digest is taken over the data string exactly as received, so any change to the inner
        // JSON text makes this check fail.
        require(sha256Pattern.matches(envelope.sha256) && sha256(envelope.data) == envelope.sha256) { "Paket bütünlüğü doğrulanamadı." }
        val data = json.decodeFromString<WorkData>(envelope.data)
        validate(data, now)
        return data
    }
    // A timestamp is valid when positive and at most five minutes ahead of now.
    private fun validateTime(now: Long, value: Long) = value > 0 && value <= now + 5 * 60 * 1000
    /**
     * Throws IllegalArgumentException on the first rule that fails and returns nothing on success.
     * Cross-references depend on sources: each prompt's projectKey must name a source of the same
     * channel.
     */
    fun validate(d: WorkData, now: Long) {
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(d.deviceId) && validateTime(now, d.exportedAt)) { "Cihaz veya saat geçersiz." }
        require(d.sources.size <= 100 && d.prompts.size <= 20_000 && d.activity.size <= 200_000 && d.gaps.size <= 20_000) { "Paket kayıt sınırı aşıldı." }
        // Source ids must be unique, or associateBy on the next line would silently keep only the
        // last one.
        require(d.sources.map(WorkSource::id).distinct().size == d.sources.size)
        val sourcesById = d.sources.associateBy(WorkSource::id)
        d.sources.forEach { source ->
            require(sha256Pattern.matches(source.id) && source.channel in channels && source.projectName.isNotBlank() && source.projectName.length <= 160)
            require(source.status in setOf("ok", "not_checked", "unreadable_or_unsupported") && source.count >= 0)
            require((source.lastSuccessAt == null || validateTime(now, source.lastSuccessAt)) && (source.lastEventAt == null || validateTime(now, source.lastEventAt)))
        }

        require(d.prompts.map(WorkPrompt::id).distinct().size == d.prompts.size)
        d.prompts.forEach { prompt ->
            require(sha256Pattern.matches(prompt.id) && prompt.channel in channels)
            val promptProject = sourcesById[prompt.projectKey]
            require(promptProject != null && promptProject.channel == prompt.channel)
            require(prompt.conversationId.length in 1..512 && prompt.prompt.length <= 128_000 && validateTime(now, prompt.sentAt))
            // A captured prompt must have text, and an uncaptured one must have an empty string.
            require(if (prompt.promptCaptured) prompt.prompt.isNotBlank() else prompt.prompt.isEmpty())
            require(prompt.turnId == null || prompt.turnId.length <= 512)
            require(prompt.outcome in setOf("unknown", "completed", "cancelled"))
            require(prompt.responseStartAt == null || (validateTime(now, prompt.responseStartAt) && prompt.responseStartAt >= prompt.sentAt))
            // The end of a response is compared with its start, or with sentAt when there is no
            // start.
            require(prompt.responseEndAt == null || (validateTime(now, prompt.responseEndAt) && prompt.responseEndAt >= (prompt.responseStartAt ?: prompt.sentAt)))
            require(prompt.outcome != "completed" || prompt.responseEndAt != null)
        }
        require(d.activity.map(WorkActivity::id).distinct().size == d.activity.size)
        d.activity.forEach { range ->
            require(sha256Pattern.matches(range.id) && validateTime(now, range.startAt) && validateTime(now, range.endAt) && range.endAt > range.startAt && range.endAt - range.startAt <= 60_000)
            require(range.application.length in 1..160 && (range.channel == null || range.channel in channels))
            // A range without a channel can only have a null projectKey, because a source lookup
            // never yields a null channel.
            require(range.projectKey == null || sourcesById[range.projectKey]?.channel == range.channel)
        }
        // Ranges may touch but not overlap: after sorting by start, each range must end no later
        // than the next one begins.
        require(d.activity.sortedBy { it.startAt }.zipWithNext().all { (earlier, later) -> earlier.endAt <= later.startAt }) { "Aynı cihazın etkinlik aralıkları çakışıyor." }
        require(d.gaps.map(WorkGap::id).distinct().size == d.gaps.size)
        d.gaps.forEach { gap ->
            require(gap.id.length in 1..80 && validateTime(now, gap.startAt) && validateTime(now, gap.endAt) && gap.endAt >= gap.startAt && gap.reason in setOf("tracking_off", "clock_or_sampling_gap"))
        }
    }
    /**
     * Prompts are kept by sentAt, activity by startAt and gaps by endAt, each against now -
     * RETENTION, so a gap that ended recently survives even if it began long ago.
     */
    fun retain(a: WorkArchive, now: Long) = a.copy(devices = a.devices.map { device ->
        device.copy(
            prompts = device.prompts.filter { it.sentAt >= now - RETENTION },
            activity = device.activity.filter { it.startAt >= now - RETENTION },
            gaps = device.gaps.filter { it.endAt >= now - RETENTION })
    })

    /**
     * Returns a new archive and throws on any conflict. A device that is not yet in the archive is
     * added as incoming without merging.
     */
    fun merge(a: WorkArchive, incoming: WorkData, now: Long): WorkArchive {
        validate(incoming, now)
        val retained = retain(a, now)
        val existing = retained.devices.firstOrNull { it.deviceId == incoming.deviceId }
        val merged = if (existing == null) incoming else {
            val prompts = existing.prompts.associateBy(WorkPrompt::id).toMutableMap()
            incoming.prompts.forEach { prompt ->
                val before = prompts[prompt.id]
                if (before == null) {
                    prompts[prompt.id] = prompt
                } else {
                    // A repeated prompt id must match in every field except the response fields
                    // and outcome; those may only be filled in, never changed.
                    require(before.copy(responseStartAt = null, responseEndAt = null, outcome = "unknown") == prompt.copy(responseStartAt = null, responseEndAt = null, outcome = "unknown")) { "Aynı kimlikte farklı prompt var." }
                    require(before.responseStartAt == null || prompt.responseStartAt == null || before.responseStartAt == prompt.responseStartAt)
                    require(before.responseEndAt == null || prompt.responseEndAt == null || before.responseEndAt == prompt.responseEndAt)
                    require(before.outcome == "unknown" || prompt.outcome == "unknown" || before.outcome == prompt.outcome)
                    // Values already stored win, and the incoming ones only fill nulls or an
                    // "unknown" outcome.
                    prompts[prompt.id] = before.copy(responseStartAt = before.responseStartAt ?: prompt.responseStartAt, responseEndAt = before.responseEndAt ?: prompt.responseEndAt, outcome = if (before.outcome != "unknown") before.outcome else prompt.outcome)
                }
            }
            val activity = existing.activity.associateBy(WorkActivity::id).toMutableMap()
            incoming.activity.forEach { range ->
                val before = activity[range.id]
                // A repeated activity id may differ only in endAt, and the later end is kept.
                require(before == null || before.copy(endAt = range.endAt) == range) { "Aynı kimlikte farklı etkinlik var." }
                activity[range.id] = before?.copy(endAt = maxOf(before.endAt, range.endAt)) ?: range
            }
            val gaps = existing.gaps.associateBy(WorkGap::id).toMutableMap()
            // A gap id already present must carry an identical gap.
            incoming.gaps.forEach { gap -> require(gaps[gap.id] == null || gaps[gap.id] == gap); gaps[gap.id] = gap }
            val sources = existing.sources.associateBy(WorkSource::id).toMutableMap()
            incoming.sources.forEach { source ->
                val before = sources[source.id]
                require(before == null || (before.projectName == source.projectName && before.channel == source.channel))
                // An existing source is replaced only when the incoming export is at least as
                // recent, so a stale export cannot roll back counts or status.
                if (incoming.exportedAt >= existing.exportedAt || before == null) sources[source.id] = source
            }
            incoming.copy(exportedAt = maxOf(existing.exportedAt, incoming.exportedAt), sources = sources.values.toList(), prompts = prompts.values.toList(), activity = activity.values.toList(), gaps = gaps.values.toList())
        }
        // The merged device replaces its old entry, and retain runs again because incoming records
        // may already be older than the window.
        val updated = retain(retained.copy(devices = retained.devices.filterNot { it.deviceId == incoming.deviceId } + merged), now)
        require(updated.devices.size <= 10) { "En fazla 10 bilgisayar desteklenir." }
        updated.devices.forEach { validate(it, now) }
        // The limit is checked on the fully encoded archive, so any merge that would push it over
        // 32 MiB is rejected.
        require(json.encodeToString(updated).toByteArray().size <= MAX_BYTES) { "Yerel çalışma arşivi dolu; önce eski verileri sil." }
        return updated
    }
    /**
     * A null source becomes "unknown". A mapped source becomes "project:" plus its mapping, so
     * sources from several devices can share one total. An unmapped source keeps its device-scoped
     * key.
     */
    private fun key(a: WorkArchive, device: String, source: String?): String {
        if (source == null) return "unknown"
        val scoped = scope(device, source)
        return a.mappings[scoped]?.let { "project:$it" } ?: scoped
    }
    private data class Edge(val at: Long, val key: String, val idle: Boolean, val delta: Int)
    /**
     * For example, with the window 0..20, working p1 over 0..10 and idle p2 over 5..15, p1 gets 10
     * working ms and p2 gets 5 idle ms. The idle overlap during 5..10 is dropped because working
     * time wins.
     */
    fun totals(a: WorkArchive, start: Long, end: Long): List<WorkTotal> {
        val edges = a.devices.flatMap { d -> d.activity.flatMap { item ->
            val clippedStart = maxOf(start, item.startAt); val clippedEnd = minOf(end, item.endAt)
            if (clippedStart >= clippedEnd) emptyList() else listOf(Edge(clippedStart, key(a, d.deviceId, item.projectKey), item.idle, 1), Edge(clippedEnd, key(a, d.deviceId, item.projectKey), item.idle, -1))
        } }.sortedBy(Edge::at)
        // Sweep over interval edges; working time wins over idle time, overlapping projects count as "unknown".
        val activeCounts = mutableMapOf<Pair<String, Boolean>, Int>(); val durations = mutableMapOf<Pair<String, Boolean>, Long>(); var cursor = start
        /**
         * Each span from cursor to at is credited using the counts before this batch is applied,
         * so edges that share a timestamp change state together.
         */
        edges.groupBy(Edge::at).forEach { (at, batch) ->
            val working: kotlin.collections.List<String> = activeCounts.filterKeys { !it.second && (activeCounts[it] ?: 0) > 0 }.keys.map { it.first }.toSet().toList()
            val fallback: kotlin.collections.List<String> = activeCounts.filterKeys { it.second && (activeCounts[it] ?: 0) > 0 }.keys.map { it.first }.toSet().toList()
            val keys = working.ifEmpty { fallback }
            // The boolean in the duration key is true only when the span was credited from idle
            // ranges.
            if (keys.isNotEmpty() && at > cursor) { val key = keys.singleOrNull() ?: "unknown"; val id = key to working.isEmpty(); durations[id] = (durations[id] ?: 0) + at - cursor }
            batch.forEach { edge -> val id = edge.key to edge.idle; activeCounts[id] = (activeCounts[id] ?: 0) + edge.delta }
            cursor = at
        }
        val promptRows = a.devices.flatMap { device -> device.prompts.map { key(a, device.deviceId, it.projectKey) to it } }
        /**
         * A prompt is counted when its sentAt falls in the half-open window from start up to end.
         */
        val promptCounts = promptRows.filter { it.second.sentAt in start until end }.groupingBy { it.first }.eachCount()
        /**
         * For each key, the time from sending to responseStartAt is clipped to the window, and
         * overlapping waits are counted once through union.
         */
        val responseDurations = promptRows.groupBy({ it.first }, { it.second }).mapValues { (_, items) -> union(items.mapNotNull { prompt -> prompt.responseStartAt?.let { maxOf(start, prompt.sentAt) to minOf(end, it) }?.takeIf { it.second > it.first } }) }
        val keys = (durations.keys.map { it.first } + promptCounts.keys + responseDurations.keys).distinct()
        return keys.map { key -> WorkTotal(key, durations[key to false] ?: 0, durations[key to true] ?: 0, promptCounts[key] ?: 0, responseDurations[key] ?: 0) }.sortedByDescending(WorkTotal::activeMs)
    }
    /**
     * Sorts intervals by start and merges overlapping or touching runs. For example, (1,4), (3,6),
     * (8,9) gives 5 + 1 = 6. An empty list gives 0.
     */
    fun union(intervals: kotlin.collections.List<Pair<Long, Long>>): Long {
        var total = 0L; var start = 0L; var end = 0L
        intervals.sortedBy { it.first }.forEach { (currentStart, currentEnd) ->
            if (currentStart > end) { total += end - start; start = currentStart; end = currentEnd } else end = maxOf(end, currentEnd)
        }
        return total + end - start
    }
}
