/*
 * Stores the sync server address and access token in private shared preferences, or marks
 * local-only mode when saved with a blank address. configured needs local-only off and both stored
 * values non-blank, and credentials() refuses to run otherwise.
 */
package com.syvarix.pusula.data

import android.content.Context
import com.syvarix.pusula.ui.DEFAULT_SYNC_ENDPOINT

/**
 * The user's own server: endpoint and token, or local-only mode (saved with a blank endpoint),
 * where nothing leaves the device.
 */
class PrivateConnection(val context: Context) {
    data class Credentials(val endpoint: String, val token: String)

    private val preferences = context.getSharedPreferences("private_connection", Context.MODE_PRIVATE)

    val localOnly: Boolean get() = preferences.getBoolean("local_only", false)

    /**
     * Falls back to the default endpoint when nothing non-blank is stored, so this reads non-blank
     * even in local-only mode.
     */
    val endpoint: String get() = preferences.getString("endpoint", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SYNC_ENDPOINT

    val configured: Boolean
        get() = !localOnly && !preferences.getString("endpoint", null).isNullOrBlank() &&
            !preferences.getString("token", null).isNullOrBlank()

    fun credentials(): Credentials {
        check(configured) { "Önce kendi sunucunu ve erişim anahtarını tanımla." }
        return Credentials(normalize(endpoint), preferences.getString("token", null).orEmpty())
    }

    /**
     * normalize runs inside the editor chain before commit, so an address that is not https leaves
     * the stored values unchanged.
     */
    fun save(endpoint: String, token: String) {
        val local = endpoint.isBlank()
        preferences.edit()
            .putBoolean("local_only", local)
            .putString("endpoint", if (local) "" else normalize(endpoint))
            .putString("token", token.trim())
            .commit()
    }

    companion object {
        fun normalize(endpoint: String): String {
            val value = endpoint.trim().trimEnd('/')
            require(value.startsWith("https://") && value.length > "https://".length) { "Sunucu adresi https:// ile başlamalı." }
            return value
        }
    }
}
