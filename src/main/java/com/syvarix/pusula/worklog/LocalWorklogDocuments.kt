/*
 * Rejects any document URI that is not a content URI from the external-storage, downloads or media
 * document providers.
 */
package com.syvarix.pusula.worklog

import android.content.ContentResolver

internal object LocalWorklogDocuments {
    fun requireLocal(scheme: String?, authority: String?) {
        // On failure this throws IllegalArgumentException with the message below; a null scheme or
        // authority never matches, so it fails too.
        require(
            scheme == ContentResolver.SCHEME_CONTENT &&
                authority in setOf(
                    "com.android.externalstorage.documents",
                    "com.android.providers.downloads.documents",
                    "com.android.providers.media.documents",
                ),
        ) { "Yalnız cihaz/USB depolamasındaki yerel dosyalar alınabilir." }
    }
}
