/*
 * Coordinates on-device data collection: it schedules a periodic background worker, mirrors
 * consent and permission state into a UI state flow, and gathers usage events, battery readings
 * and health data into a Room database. collect runs each enabled source through attempt, which
 * times the work through diagnostics and turns failures into user-facing messages. The usage and
 * battery readers pass their rows to save, which filters them by the consent window and applies
 * retention and a row cap in one transaction. Preferences hold per-source enablement, each
 * source's consent start and the usage read cursor.
 */
package com.syvarix.pusula.collection

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Process
import androidx.core.content.ContextCompat
import androidx.room.withTransaction
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.data.DiagnosticCategory
import com.syvarix.pusula.data.LogOperation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class CollectionManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    val db = CollectionDatabase.open(context)
    val preferences = CollectionPreferences(context)
    val ui = MutableStateFlow(CollectionUiState())
    /**
     * writes serializes database mutation and export, and collection serializes whole runs and
     * clearing. collect and clear both take collection before writes, so the two locks are always
     * nested in the same order there.
     */
    private val writes = Mutex(); private val collection = Mutex()

    init {
        // Keeps the row counts in the UI in step with the database flow for as long as scope is
        // alive.
        scope.launch { db.samples().counts().collect { counts -> ui.update { it.copy(counts = counts) } } }
        scope.launch { refresh() }
        // KEEP leaves an existing schedule with this name untouched, so creating the manager again
        // does not restart the 15-minute period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pusula_collection", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CollectionWorker>(15, TimeUnit.MINUTES).build()
        )
    }

    fun usageAllowed(): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java)
        // Both branches return a mode instead of throwing. The deprecated call is used only below
        // API 29.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ops.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
        ) else @Suppress("DEPRECATION") ops.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
        )
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and every other mode read as not allowed.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Either coarse or fine location is enough.
     */
    fun locationAllowed(): Boolean = listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * The enabled set is rebuilt from preferences rather than from the current UI state, so it
     * cannot drift from what is stored.
     */
    suspend fun refresh() {
        val health = HealthCollector.status(context)
        ui.update {
            it.copy(
                enabled = CollectionSource.entries.filter(preferences::enabled).toSet(),
                usageAllowed = usageAllowed(), locationAllowed = locationAllowed(),
                healthAvailable = health.available, healthPermissionCount = health.grantedReadPermissions,
                healthBackgroundAllowed = health.backgroundGranted
            )
        }
    }

    fun enable(source: CollectionSource, enabled: Boolean) {
        // The preference is written first because the enabled set on the next line is read back
        // from it.
        preferences.set(source, enabled)
        ui.update { it.copy(enabled = CollectionSource.entries.filter(preferences::enabled).toSet()) }
        if (!enabled && source == CollectionSource.LOCATION) {
            context.stopService(Intent(context, LocationCollectionService::class.java))
            locationRunning(false)
        }
        // Enabling any source queues a one-off collection, and KEEP stops a second run from being
        // queued while one is pending.
        if (enabled) WorkManager.getInstance(context).enqueueUniqueWork(
            "pusula_collect_now", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<CollectionWorker>().build()
        )
    }

    fun locationRunning(value: Boolean) = ui.update { it.copy(locationRunning = value) }
    fun status(message: String) = ui.update { it.copy(status = message) }

    suspend fun save(source: CollectionSource, rows: List<CollectedSample>): Unit = writes.withLock {
        // This is checked again under the lock, so rows from a source that was disabled during a
        // run are dropped.
        if (!preferences.enabled(source)) return
        val now = System.currentTimeMillis()
        // Only samples inside the consent window and not noticeably in the future are kept.
        val accepted = rows.filter { it.observedAt >= preferences.since(source) && it.observedAt <= now + 1500 }
        if (accepted.isEmpty()) return
        // Expiry and the cap run after the insert, so the new rows count toward MAX_ROWS.
        db.withTransaction {
            db.samples().insert(accepted)
            db.samples().expire(now - CollectionPolicy.RETENTION_MS)
            db.samples().cap(CollectionPolicy.MAX_ROWS)
        }
        ui.update { it.copy(lastCollectedAt = now) }
    }

    /**
     * Sources run in a fixed order. A failure in one source is recorded and does not stop the ones
     * after it.
     */
    suspend fun collect(foreground: Boolean = false) = collection.withLock {
        refresh(); val failures = mutableListOf<String>()
        attempt(failures, CollectionSource.USAGE, "Kullanım", LogOperation.COLLECT_USAGE) { collectUsage() }
        attempt(failures, CollectionSource.DEVICE, "Pil", LogOperation.COLLECT_DEVICE) {
            val now = System.currentTimeMillis()
            val battery = context.getSystemService(BatteryManager::class.java)
            // One battery sample per 15-minute slot.
            save(CollectionSource.DEVICE, listOf(CollectionPolicy.sample(
                "battery", (now / 900_000).toString(), now,
                buildJsonObject {
                    put("percent", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                    put("charging", battery.isCharging)
                }
            )))
        }
        attempt(
            failures, CollectionSource.HEALTH, "Sağlık",
            LogOperation.COLLECT_HEALTH
        ) { HealthCollector.collect(context, this, foreground) }
        // Expiry also runs here, so old rows age out even when no source saved anything.
        db.samples().expire(System.currentTimeMillis() - CollectionPolicy.RETENTION_MS)
        (context.applicationContext as PusulaApplication).assistant.refresh()
        // An empty failure list falls back to the generic status message.
        status(failures.joinToString("\n").ifEmpty { "İzin verilen kaynaklar kontrol edildi. Arka plan zamanlamasını Android yönetir." })
    }

    private suspend fun attempt(
        failures: MutableList<String>, source: CollectionSource, label: String,
        operation: LogOperation, block: suspend () -> Unit,
    ) {
        // A disabled source is skipped without adding a failure message.
        if (!preferences.enabled(source)) return
        try {
            (context.applicationContext as PusulaApplication).diagnostics.measure(DiagnosticCategory.COLLECTION, operation, block)
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine can stop, instead of being reported as a
            // read failure.
            if (error is CancellationException) throw error
            failures += "$label okunamadı; izin ve bağlantıyı kontrol et."
        }
    }

    private suspend fun collectUsage() {
        if (!usageAllowed()) return status("Kullanım erişimi izni bekleniyor.")
        // begin is the latest of the consent start, the cursor minus a 60-second overlap, and the
        // retention cutoff. For example, a cursor of 1_000_000 gives 940_000 when the other two
        // values are lower.
        val now = System.currentTimeMillis(); var begin = maxOf(preferences.since(CollectionSource.USAGE), preferences.cursor() - 60_000, now - CollectionPolicy.RETENTION_MS)
        val manager = context.getSystemService(UsageStatsManager::class.java)
        // Events are read in 6-hour windows, and the cursor advances after each window.
        while (begin < now && preferences.enabled(CollectionSource.USAGE)) {
            // Each window is at most 6 × 3_600_000 = 21_600_000 ms and is clipped to now.
            val finish = minOf(begin + 6 * 60 * 60_000, now)
            // A null result ends the read without moving the cursor, so the same window is tried
            // again on the next run.
            val events = manager.queryEvents(begin, finish) ?: return
            // The single Event object is refilled by getNextEvent on each pass.
            val buffer = mutableListOf<CollectedSample>(); val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                // Event types that usageKind does not map are skipped.
                val kind = CollectionPolicy.usageKind(event.eventType) ?: continue
                // Only kinds starting with app_ carry a package name.
                val packageName = if (kind.startsWith("app_")) event.packageName.orEmpty() else ""
                val id = "${event.timeStamp}:${event.eventType}:$packageName"
                buffer += CollectionPolicy.sample(kind, id, event.timeStamp, buildJsonObject { if (packageName.isNotEmpty()) put("package", packageName) })
                // The buffer is flushed every 500 rows to bound memory. toList copies it before it
                // is cleared.
                if (buffer.size >= 500) { save(CollectionSource.USAGE, buffer.toList()); buffer.clear() }
            }
            // This may pass an empty list, which save ignores.
            save(CollectionSource.USAGE, buffer)
            // The cursor moves only while usage is still enabled, so disabling it mid-read leaves
            // the cursor where it was.
            if (preferences.enabled(CollectionSource.USAGE)) preferences.cursor(finish)
            begin = finish
        }
    }

    suspend fun clear() = collection.withLock {
        // Disabling each source through enable also stops the location service and updates the UI.
        CollectionSource.entries.forEach { enable(it, false) }
        writes.withLock { db.samples().clear() }
        (context.applicationContext as PusulaApplication).assistant.clear()
        status("Toplama durduruldu ve toplanan veriler silindi. Alışkanlık kayıtların korundu.")
    }

    @Throws(FileNotFoundException::class)
    suspend fun export(uri: Uri) = writes.withLock {
        // Mode "wt" truncates the target, and a null stream becomes an IllegalStateException.
        val destination = context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()
            ?: throw IllegalStateException("Dosya açılamadı.")
        destination.use { file ->
            // One JSON object per line, read in pages of 500 rows.
            db.withTransaction {
                var offset = 0; var rows = db.samples().page(500, offset)
                while (rows.isNotEmpty()) {
                    rows.forEach { sample ->
                        file.write(buildJsonObject {
                            put("schema", 1); put("id", sample.id); put("kind", sample.kind)
                            put("observedAt", sample.observedAt)
                            // The stored payload text is parsed back into JSON so it is written as
                            // a nested object rather than an escaped string. Malformed payload
                            // text throws here.
                            put("payload", Json.parseToJsonElement(sample.payload))
                        }.toString()); file.newLine()
                    }
                    // The loop stops at the first empty page.
                    offset += rows.size; rows = db.samples().page(500, offset)
                }
            }
        }
        status("Ham veriler seçtiğin dosyaya aktarıldı; konum ve kişisel kullanım bilgisi içerir.")
    }

}
