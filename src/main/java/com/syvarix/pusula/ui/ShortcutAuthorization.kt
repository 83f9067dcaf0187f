/*
 * Guards quick-action intents with a random capability token kept in private preferences: attach
 * adds the token, readAction returns the action only when the token matches, and consume strips
 * both extras afterward.
 */
package com.syvarix.pusula.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object ShortcutAuthorization {
    private const val EXTRA = "pusula_shortcut_capability"
    private fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("shortcut_authorization", Context.MODE_PRIVATE)
    fun attach(context: Context, intent: Intent): Intent {
        val preferences = preferences(context)
        // The token is made once from 32 random bytes, which Base64-encode to 44 characters, and
        // is reused for every later intent.
        val capability = preferences.getString("capability", null) ?: Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }).also {
            // commit returns false if the write fails, and check then throws, so no intent carries
            // a token that was not saved.
            check(preferences.edit().putString("capability", it).commit()) { "Kısayol ayarı kaydedilemedi." }
        }
        return intent.putExtra(EXTRA, capability)
    }
    fun readAction(context: Context, intent: Intent): String? {
        val expected = preferences(context).getString("capability", null)
        val supplied = intent.getStringExtra(EXTRA)
        return intent.getStringExtra(QUICK_EXTRA).takeIf { accepts(expected, supplied) }
    }
    /**
     * After removal, readAction on this intent finds no supplied token and returns null.
     */
    fun consume(intent: Intent) { intent.removeExtra(EXTRA); intent.removeExtra(QUICK_EXTRA) }
    /**
     * Rejects a missing stored or supplied token, or a stored one shorter than the 44 characters
     * attach produces; MessageDigest.isEqual then compares the full byte arrays.
     */
    fun accepts(expected: String?, supplied: String?): Boolean =
        expected != null && supplied != null && expected.length >= 44 && MessageDigest.isEqual(expected.toByteArray(), supplied.toByteArray())
}
