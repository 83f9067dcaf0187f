/*
 * Reads a fixed set of Health Connect record types over a bounded time window and turns each
 * record into CollectedSample values, which are saved through the CollectionManager. available
 * gates every other entry point on the SDK status. requestedPermissions and status report what the
 * app asks for and what it currently holds. collect pages through each readable type and saves
 * every page as soon as it arrives. recordTypes is the list from which both the read permissions
 * and the kind names reported by status are derived, so its order matters.
 */
package com.syvarix.pusula.collection

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.days
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Reads health records (steps, sleep, heart rate …) from Health Connect. */
object HealthCollector {

    /**
     * status pairs its kind names with this list by index, so reordering one list without the
     * other mislabels which kinds are granted.
     */
    val recordTypes: List<KClass<out Record>> = listOf(
        StepsRecord::class,
        SleepSessionRecord::class,
        HeartRateRecord::class,
        ExerciseSessionRecord::class,
        DistanceRecord::class,
        TotalCaloriesBurnedRecord::class,
    )

    /**
     * Holds one read permission per record type; the Set drops any duplicates.
     */
    val readPermissions: Set<String> = recordTypes
        .map { HealthPermission.getReadPermission(it) }
        .toSet()

    fun available(context: Context) =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /**
     * Returns empty when Health Connect is unavailable, and adds the background-read permission
     * only when that feature reports available, so devices without the feature are never asked for
     * it.
     */
    fun requestedPermissions(context: Context): Set<String> {
        if (!available(context)) return emptySet()
        val client = HealthConnectClient.getOrCreate(context)
        val background = client.features
            .getFeatureStatus(androidx.health.connect.client.HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
                androidx.health.connect.client.HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        return readPermissions + if (background) {
            setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        } else {
            emptySet()
        }
    }

    /**
     * Gives a default HealthStatus when Health Connect is unavailable. If reading permissions
     * fails for any reason other than cancellation, it gives available = true with the other
     * fields left at their defaults.
     */
    suspend fun status(context: Context): HealthStatus {
        if (!available(context)) return HealthStatus()
        return try {
            val client = HealthConnectClient.getOrCreate(context)
            val granted = client.permissionController.getGrantedPermissions()
            // Keeps the names whose same-index record type is granted; for example, with only
            // steps and heart rate granted, indices 0 and 2 pass, giving health_steps and
            // health_heart_rate.
            val grantedKinds = listOf(
                "health_steps",
                "health_sleep",
                "health_heart_rate",
                "health_exercise",
                "health_distance",
                "health_energy",
            ).filterIndexed { index, _ ->
                HealthPermission.getReadPermission(recordTypes[index]) in granted
            }.toSet()
            HealthStatus(
                available = true,
                grantedReadPermissions = readPermissions.count { it in granted },
                backgroundGranted = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in granted,
                historyGranted = "android.permission.health.READ_HEALTH_DATA_HISTORY" in granted,
                foregroundGranted = HealthPermission.getReadPermission(ExerciseSessionRecord::class) in granted,
                grantedKinds = grantedKinds,
            )
        } catch (error: Exception) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // status.
            if (error is CancellationException) throw error
            HealthStatus(available = true)
        }
    }

    suspend fun collect(context: Context, manager: CollectionManager, foreground: Boolean) {
        if (!available(context)) return
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        // Background runs stop here without the background-read permission, while foreground runs
        // continue with whatever read permissions are held.
        if (!foreground && "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" !in granted) return

        val now = System.currentTimeMillis()
        // The window starts at the later of the stored cursor and seven days ago; a cursor ten
        // days old starts seven days back, while a cursor one hour old starts at that cursor.
        val since = maxOf(
            manager.preferences.since(CollectionSource.HEALTH),
            now - 7.days.inWholeMilliseconds,
        )
        // A cursor at or after now skips collection rather than building an empty or inverted
        // range.
        if (since >= now) return
        val range = TimeRangeFilter.between(Instant.ofEpochMilli(since), Instant.ofEpochMilli(now))
        // Closes over client, granted and range, and skips any type whose read permission is
        // missing. It requests 500 records at a time, saves each page before asking for the next
        // one, and stops when the page token is null or empty.
        suspend fun <T : Record> read(kind: KClass<T>, map: (T) -> List<CollectedSample>) {
            if (HealthPermission.getReadPermission(kind) !in granted) return
            var pageToken: String? = null
            do {
                // Checked before every page, so disabling the source mid-run stops further reads
                // while pages already saved stay saved.
                if (!manager.preferences.enabled(CollectionSource.HEALTH)) break
                val response = client.readRecords(
                    ReadRecordsRequest(kind, range, pageSize = 500, pageToken = pageToken),
                )
                val samples = response.records.flatMap(map)
                manager.save(CollectionSource.HEALTH, samples)
                pageToken = response.pageToken
            } while (!pageToken.isNullOrEmpty())
        }

        // Types are read in this order; each interval-style type yields exactly one sample per
        // record.
        read(StepsRecord::class) { record ->
            listOf(interval("health_steps", record.startTime, record.endTime, record.metadata) {
                put("count", record.count)
            })
        }
        read(DistanceRecord::class) { record ->
            listOf(interval("health_distance", record.startTime, record.endTime, record.metadata) {
                put("meters", record.distance.inMeters)
            })
        }
        read(TotalCaloriesBurnedRecord::class) { record ->
            listOf(interval("health_energy", record.startTime, record.endTime, record.metadata) {
                put("kilocalories", record.energy.inKilocalories)
            })
        }
        read(ExerciseSessionRecord::class) { record ->
            listOf(interval("health_exercise", record.startTime, record.endTime, record.metadata) {
                put("type", record.exerciseType)
            })
        }
        read(SleepSessionRecord::class) { record ->
            val stages = buildJsonArray {
                record.stages.forEach { stage ->
                    add(buildJsonObject {
                        put("startAt", stage.startTime.toEpochMilli())
                        put("endAt", stage.endTime.toEpochMilli())
                        put("stage", stage.stage)
                    })
                }
            }
            listOf(interval("health_sleep", record.startTime, record.endTime, record.metadata) {
                put("stages", stages)
            })
        }
        // Yields one sample per heart-rate reading rather than per record. The key joins the
        // record id with the reading's time, so readings from the same record stay distinct.
        read(HeartRateRecord::class) { record ->
            record.samples.map { sample ->
                CollectionPolicy.sample(
                    kind = "health_heart_rate",
                    key = "${record.metadata.id}:${sample.time.toEpochMilli()}",
                    at = sample.time.toEpochMilli(),
                    payload = buildJsonObject {
                        put("bpm", sample.beatsPerMinute)
                        put("origin", record.metadata.dataOrigin.packageName)
                    },
                )
            }
        }
    }

    /**
     * Builds a sample for an interval record, keyed by the record's metadata id and placed at its
     * start time. The payload carries the start, end and origin package first, then whatever
     * fields the caller's write block adds.
     */
    private fun interval(
        kind: String,
        start: Instant,
        end: Instant,
        metadata: Metadata,
        write: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit,
    ): CollectedSample = CollectionPolicy.sample(
        kind = kind,
        key = metadata.id,
        at = start.toEpochMilli(),
        payload = buildJsonObject {
            put("startAt", start.toEpochMilli())
            put("endAt", end.toEpochMilli())
            put("origin", metadata.dataOrigin.packageName)
            write()
        },
    )
}
