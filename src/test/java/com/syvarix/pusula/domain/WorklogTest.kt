/*
 * Tests the worklog package format and its archive. A package is a JSON envelope whose SHA-256
 * digest must match the inner text. The tests also cover validation of device data, merging
 * devices into an archive, per-source and per-project totals, interval union and retention. Each
 * fixture device holds one prompt and one minute of active time, followed by thirty idle seconds.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WorklogTest {
    private val now = 1_800_000_000_000L
    /**
     * A single source shared by every device, so totals split only by device id.
     */
    private val source = WorkSource(Worklog.sha256("src"), "codex", "Pusula", "ok", count = 2)

    /**
     * Activity runs from start for 60 s, then stays idle for 30 s without a source. The prompt's
     * later timestamps sit 20 s and 30 s after start.
     */
    private fun device(id: String, start: Long) = WorkData(
        id, now - 1_000, listOf(source),
        prompts = listOf(WorkPrompt(Worklog.sha256("p$id"), "codex", source.id, "c", "Düzelt", start, start + 20_000, start + 30_000, "completed")),
        activity = listOf(
            WorkActivity(Worklog.sha256("a$id"), start, start + 60_000, "Code", "codex", source.id, idle = false),
            WorkActivity(Worklog.sha256("b$id"), start + 60_000, start + 90_000, "Code", idle = true),
        ),
    )

    /**
     * Encodes the data, then wraps that text with the format tag, version 1 and its own digest,
     * unless another digest is passed in.
     */
    private fun envelope(data: WorkData, sha: String? = null): String {
        val inner = Worklog.json.encodeToString(data)
        return Worklog.json.encodeToString(WorkEnvelope("pusula-worklog", 1, sha ?: Worklog.sha256(inner), inner))
    }

    @Test
    fun packagesDecodeOnlyWhenWholeAndValid() {
        assertEquals("laptop", Worklog.decode(envelope(device("laptop", now - 3_600_000)), now).deviceId)
        // Replacing the digest makes the whole package fail with the integrity message.
        assertEquals("Paket bütünlüğü doğrulanamadı.", assertThrows(IllegalArgumentException::class.java) { Worklog.decode(envelope(device("laptop", now - 3_600_000), "0".repeat(64)), now) }.message)
        // Adds a second copy of the first activity under a new id, so two activities cover the
        // same span.
        val overlapping = device("laptop", now - 3_600_000).let { it.copy(activity = it.activity + it.activity.first().copy(id = Worklog.sha256("x"))) }
        assertThrows(IllegalArgumentException::class.java) { Worklog.validate(overlapping, now) }
        // A timestamp more than five minutes ahead is refused.
        assertThrows(IllegalArgumentException::class.java) { Worklog.validate(device("laptop", now + 600_000), now) }
    }

    @Test
    fun totalsFollowTheMappingAcrossDevices() {
        val start = now - 3_600_000
        var archive = Worklog.merge(WorkArchive(), device("laptop", start), now)
        archive = Worklog.merge(archive, device("desktop", start + 200_000), now)
        val separate = Worklog.totals(archive, start, now)
        // Activities without a source group under "unknown", while sourced activities key on the
        // device and source id.
        assertEquals(setOf("laptop:${source.id}", "desktop:${source.id}", "unknown"), separate.map { it.key }.toSet())
        assertEquals(60_000L, separate.single { it.key == "laptop:${source.id}" }.activeMs)
        // The 20,000 ms of waiting equals the gap from the prompt's start to its second timestamp.
        assertEquals(20_000L, separate.single { it.key == "laptop:${source.id}" }.waitingMs)
        val mapped = archive.copy(mappings = mapOf("laptop:${source.id}" to "p", "desktop:${source.id}" to "p"))
        // Mapping both device keys to project p merges them into two minutes of active time and
        // two prompts.
        val together = Worklog.totals(mapped, start, now).single { it.key == "project:p" }
        assertEquals(120_000L, together.activeMs)
        assertEquals(2, together.prompts)
        // The spans 10–20 and 15–30 merge into 10–30, which is 20. Adding the 10 of 40–50 gives
        // 30.
        assertEquals(30, Worklog.union(listOf(10L to 20L, 15L to 30L, 40L to 50L)))
        // Ninety days later only what started since then is kept.
        val later = Worklog.retain(archive, start + Worklog.RETENTION + 30_000)
        // The cutoff falls 30 s after start. The laptop's first activity, which begins at start,
        // is dropped, while its idle one at 60 s stays. Both desktop activities begin 200 s in, so
        // both stay.
        assertEquals(listOf(1, 2), later.devices.map { it.activity.size })
    }
}
