package com.syvarix.pusula.collection

import android.app.usage.UsageEvents
import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest

/**
 * RETENTION_MS is 7,776,000,000 ms.
 */
object CollectionPolicy {
    /** Hard cap. The oldest rows are evicted past it. */
    const val MAX_ROWS: Int = 200_000

    /** 90 days. */
    const val RETENTION_MS: Long = 90L * 24 * 60 * 60 * 1000

    /**
     * A sample's id is content-derived, so re-reading the same usage event mints the
     * same row rather than a duplicate.
     */
    fun id(kind: String, key: String): String {
        // SHA-256 gives 32 bytes, so the id is always 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$kind:$key".toByteArray())
        // "%02x" pads each byte, so the byte 0x0a becomes "0a", not "a".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Maps an Android usage-event type to the collected kind it becomes, or null for
     * every other type. Only these types are stored - everything else is dropped here
     * so it never reaches the database.
     */
    fun usageKind(type: Int): String? = when (type) {
        // These strings are stored as kind and feed the id. Renaming one changes future ids and
        // splits the per-kind counts.
        UsageEvents.Event.ACTIVITY_RESUMED -> "app_foreground"
        UsageEvents.Event.ACTIVITY_PAUSED -> "app_background"
        UsageEvents.Event.SCREEN_INTERACTIVE -> "screen_on"
        UsageEvents.Event.SCREEN_NON_INTERACTIVE -> "screen_off"
        UsageEvents.Event.KEYGUARD_SHOWN -> "locked"
        UsageEvents.Event.KEYGUARD_HIDDEN -> "unlocked"
        UsageEvents.Event.DEVICE_SHUTDOWN -> "device_shutdown"
        UsageEvents.Event.DEVICE_STARTUP -> "device_startup"
        else -> null
    }

    fun sample(kind: String, key: String, at: Long, payload: JsonObject): CollectedSample =
        CollectedSample(
            id = id(kind, key),
            kind = kind,
            observedAt = at,
            payload = payload.toString()
        )
}
