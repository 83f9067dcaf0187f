/*
 * Saves shared text under a fresh random id in the shared.text scope of the local store, then
 * opens the transfer screen for that scope.
 */
package com.syvarix.pusula.transfer

import android.content.Context
import android.content.Intent
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Paylaşılan metni yerel ofise kaydedip aktarım ekranını aç. */
internal object LocalShare {
    fun text(context: Context, text: String) {
        val id = UUID.randomUUID().toString()
        LocalOffice.put(context, "shared.text/$id", buildJsonObject {
            put("text", text); put("createdAt", System.currentTimeMillis())
        })
        // The extra names the key prefix the screen should read.
        context.startActivity(Intent(context, LocalTransferActivity::class.java).putExtra("scope", "shared.text"))
    }
}
