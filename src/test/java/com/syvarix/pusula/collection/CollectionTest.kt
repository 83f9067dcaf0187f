/*
 * Checks the collection pipeline against the shared application. A device source is enabled and
 * collected, a battery sample is exported as JSON lines and then cleared. Samples are shown to
 * need consent, to be dropped when observed before it or too far ahead, and to keep an id that
 * ignores small time differences. Health steps from the stub provider are shown to be read only
 * after their read permission is granted.
 */
package com.syvarix.pusula.collection

import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.stubs.HealthConnectProvider
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CollectionTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()
    private val collection = app.collection

    @Test
    fun aStartedSourceCollectsAndClearEmptiesIt() = runBlocking {
        // The shadow battery capacity is fixed at 64 so the stored payload can be matched exactly.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        collection.enable(CollectionSource.DEVICE, true)
        collection.collect(foreground = true)
        val battery = collection.db.samples().recent(0, 10).single { it.kind == "battery" }
        assertTrue(battery.payload, battery.payload.contains("\"percent\":64"))
        val file = java.io.ByteArrayOutputStream()
        // The shadow resolver routes this content URI to the in-memory stream, so export writes
        // there instead of to real storage.
        val uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3Asamples.jsonl")
        shadowOf(app.contentResolver).registerOutputStream(uri, file)
        collection.export(uri)
        // Export writes one JSON object per line; the battery line is parsed and printed again so
        // the checks run on normalised JSON.
        val line = kotlinx.serialization.json.Json.parseToJsonElement(file.toString(Charsets.UTF_8).lines().single { "battery" in it }).toString()
        // The exported line carries the same id as the stored sample.
        assertTrue(line, line.contains("\"percent\":64") && line.contains(battery.id))
        collection.clear()
        assertEquals(emptyList<CollectedSample>(), collection.db.samples().recent(0, 10))
    }

    @Test
    fun samplesNeedConsentAndKeepStableIds() = runBlocking {
        val now = System.currentTimeMillis()
        val sample = CollectionPolicy.sample("app_foreground", "1:1:com.a", now, buildJsonObject {})
        // Two samples with the same kind and key but observedAt 5 ms apart get the same id, so the
        // id does not vary with these small time differences.
        assertEquals(CollectionPolicy.sample("app_foreground", "1:1:com.a", now + 5, buildJsonObject {}).id, sample.id)
        assertEquals(64, sample.id.length)
        collection.save(CollectionSource.USAGE, listOf(sample))
        // Saving before the source is enabled stores nothing.
        assertEquals(emptyList<CollectedSample>(), collection.db.samples().recent(0, 10))
        collection.enable(CollectionSource.USAGE, true)
        // Samples from before the consent, or too far ahead, are dropped.
        collection.save(CollectionSource.USAGE, listOf(sample.copy(id = "old", observedAt = now - 60_000), sample.copy(id = "ahead", observedAt = System.currentTimeMillis() + 60_000), sample.copy(observedAt = System.currentTimeMillis())))
        assertEquals(listOf(sample.id), collection.db.samples().recent(0, 10).map { it.id })
        assertEquals("screen_off", CollectionPolicy.usageKind(android.app.usage.UsageEvents.Event.SCREEN_NON_INTERACTIVE))
    }

    @Test
    fun healthStepsAreReadFromTheProviderOnceTheirPermissionIsGranted() = runBlocking {
        HealthConnectProvider.install()
        collection.enable(CollectionSource.HEALTH, true)
        // The steps record is stamped 1 ms ahead of now, and the short sleep lets the clock pass
        // it before collecting.
        HealthConnectProvider.insertSteps(Instant.ofEpochMilli(System.currentTimeMillis() + 1), 1200)
        Thread.sleep(10)
        collection.collect(foreground = true)
        // With the source on but READ_STEPS not granted, no health_ sample is stored.
        assertEquals(emptyList<CollectedSample>(), collection.db.samples().recent(0, 10).filter { it.kind.startsWith("health_") })
        HealthConnectProvider.grant(app, "android.permission.health.READ_STEPS")
        collection.collect(foreground = true)
        val steps = collection.db.samples().recent(0, 10).single { it.kind == "health_steps" }
        // The payload keeps both the count and the recording device's package from the stub
        // provider.
        assertTrue(steps.payload, steps.payload.contains("\"count\":1200") && steps.payload.contains("com.example.watch"))
        // One granted health permission shows in the UI state as a count of 1.
        assertEquals(1, collection.ui.value.healthPermissionCount)
    }
}
