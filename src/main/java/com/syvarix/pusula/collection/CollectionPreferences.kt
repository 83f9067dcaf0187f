package com.syvarix.pusula.collection

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-source collection switches. Nothing is collected until its switch is on.
 */
class CollectionPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("collection", Context.MODE_PRIVATE)

    /**
     * Runs once per install. commit() writes synchronously, so a second instance already sees
     * "initialized".
     */
    init {
        if (!prefs.contains("initialized")) {
            // Device metrics start enabled; every other source stays off until asked.
            prefs.edit()
                .putBoolean("initialized", true)
                .putBoolean("enabled:DEVICE", true)
                .putLong("since:DEVICE", System.currentTimeMillis())
                .commit()
        }
    }

    fun enabled(source: CollectionSource): Boolean = prefs.getBoolean("enabled:${source.name}", false)

    /**
     * When collection was switched on; the current time if never recorded.
     */
    fun since(source: CollectionSource): Long =
        prefs.getLong("since:${source.name}", System.currentTimeMillis())

    fun set(source: CollectionSource, enabled: Boolean) {
        val edit = prefs.edit().putBoolean("enabled:${source.name}", enabled)
        // since is set only when a source goes from off to on. Re-enabling a source that is
        // already on keeps its original time. The check reads the old value before commit.
        if (enabled && !prefs.getBoolean("enabled:${source.name}", false)) {
            edit.putLong("since:${source.name}", System.currentTimeMillis())
        }
        edit.commit()
    }

    /** End of the last usage window ingested. */
    fun cursor(): Long = prefs.getLong("usage_cursor", 0L)

    /**
     * Written synchronously, so the cursor is stored before this call returns.
     */
    fun cursor(at: Long) {
        prefs.edit().putLong("usage_cursor", at).commit()
    }
}
