package com.syvarix.pusula.data

import com.syvarix.pusula.domain.BadHabitVersion
import com.syvarix.pusula.domain.BehaviorEvent
import com.syvarix.pusula.domain.DecisionEntry
import com.syvarix.pusula.domain.Dimension
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.LifeArea
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.Project
import com.syvarix.pusula.domain.ProjectProgress
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.RecoveryStep
import com.syvarix.pusula.domain.RelationRuleVersion
import com.syvarix.pusula.domain.RouteStart
import com.syvarix.pusula.domain.ScheduleVersion
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * The one Json of the records, the server replies and the decision transcript; unknown keys from
 * newer records are ignored.
 */
val pusulaJson = Json { ignoreUnknownKeys = true }

/**
 * State is rebuilt by replaying every stored record, so records are only ever added, never edited
 * in place.
 */
object RecordCodec {
    inline fun <reified T> record(kind: String, value: T, now: Long): StoredRecord {
        // The size check counts UTF-8 bytes, not characters: "ş" counts as 2 bytes, so Turkish
        // text reaches the limit sooner.
        val payload = pusulaJson.encodeToString(value)
        // Encoded payload is limited to 16 KiB
        require(payload.toByteArray(Charsets.UTF_8).size <= 16384) {
            "Kayıt çok büyük (16 KiB sınırı). Metni veya seçilen boyutları azalt."
        }
        // Every call makes a new row id, so saving an entity again adds another record rather than
        // replacing the old one.
        return StoredRecord(id = UUID.randomUUID().toString(), kind = kind, payload = payload, createdAt = now)
    }

    // Keeps only the last item seen for each id
    private fun <T> latest(items: List<T>, id: (T) -> String): List<T> = items.associateBy(id).values.toList()

    /**
     * One payload that fails to decode throws and stops the whole state from loading. Items come
     * out oldest first by createdAt, stored order breaking ties.
     */
    private fun <T> read(records: List<StoredRecord>, kind: String, serializer: KSerializer<T>): List<T> =
        records
            .filter { it.kind == kind }
            .sortedBy { it.createdAt }
            .map { pusulaJson.decodeFromString(serializer, it.payload) }

    /**
     * Last-wins picks the newest version by createdAt, so a record synced in later from another
     * device does not replace a newer local one. Schedules, configs, rules, progress, route starts
     * and decisions keep every version.
     */
    fun state(records: List<StoredRecord>): PusulaState = PusulaState(
        profiles = latest(read(records, "profile", Profile.serializer())) { it.id },
        dimensions = latest(read(records, "dimension", Dimension.serializer())) { it.id },
        habits = latest(read(records, "habit", Habit.serializer())) { it.id },
        scheduleVersions = read(records, "schedule", ScheduleVersion.serializer()),
        badHabitVersions = read(records, "bad_config", BadHabitVersion.serializer()),
        rules = read(records, "rule", RelationRuleVersion.serializer()),
        events = latest(read(records, "event", BehaviorEvent.serializer())) { it.id },
        recoverySteps = latest(read(records, "recovery_step", RecoveryStep.serializer())) { it.id },
        lifeAreas = latest(read(records, "life_area", LifeArea.serializer())) { it.id },
        projects = latest(read(records, "project", Project.serializer())) { it.id },
        progress = read(records, "progress", ProjectProgress.serializer()),
        routeStarts = read(records, "route_start", RouteStart.serializer()),
        decisionEntries = read(records, "decision", DecisionEntry.serializer()),
    )
}
