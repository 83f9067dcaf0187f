/*
 * Runs the update flow of app.updates against an UpdateServer that serves an APK file with a
 * version name and code. Each test starts the server, calls check() and sometimes download(), and
 * polls the ui state until a wanted stage or an error appears. The server is stopped in finally,
 * even when an assertion fails. The tests cover an offered 1.1.0 release, the refusal of a file
 * changed after the release was read, a verified download handed over as a content URI, and the
 * CURRENT stage when 1.0.0 with code 1 is served.
 */
package com.syvarix.pusula.updates

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.stubs.UpdateServer
import java.io.File
import android.os.Looper
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    /**
     * Runs up to 100 rounds of idling the main looper, testing done and sleeping 100 ms, about ten
     * seconds in all. It returns the last state even if done never held, so the caller's assertion
     * shows what was reached.
     */
    private fun until(done: (UpdateUiState) -> Boolean): UpdateUiState {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(app.updates.ui.value)) return app.updates.ui.value
            Thread.sleep(100)
        }
        return app.updates.ui.value
    }

    @Test
    fun aNewerReleaseIsOfferedAndAChangedFileIsRefused() {
        // The APK is copied into the cache so this test can change its copy without touching the
        // file under target/update.
        val apk = File(app.cacheDir, "Pusula-1.1.0.apk").apply { writeBytes(File("target/update/Pusula-1.1.0.apk").readBytes()) }
        val server = UpdateServer(apk, "1.1.0", 2, File("target/stub-tls.p12"), "pusula-stub").start()
        try {
            app.updates.check()
            val offered = until { it.stage == UpdateStage.AVAILABLE || it.error != null }
            // The state's error serves as the assertion message, so a failed check prints why the
            // release was not offered.
            assertEquals(offered.error, UpdateStage.AVAILABLE, offered.stage)
            assertEquals("1.1.0", offered.release!!.version)
            // The file changes after release.json was read: its hash no longer matches.
            apk.appendBytes(byteArrayOf(0))
            // The download reads the changed bytes. The expected text is the one message the flow
            // shows for either a failed download or a failed verification.
            app.updates.download()
            val refused = until { it.error != null }
            assertEquals("İndirme tamamlanamadı veya APK doğrulanamadı. Bağlantını kontrol edip tekrar dene.", refused.error)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aDownloadIsVerifiedAndHandedToTheInstallerAsAContentUri() = runBlocking {
        val server = UpdateServer(File("target/update/Pusula-1.1.0.apk"), "1.1.0", 2, File("target/stub-tls.p12"), "pusula-stub").start()
        try {
            // Given before check() runs, with the two cache paths under updates/ that the download
            // is written to and later handed on from.
            server.installSigners(app, File(app.cacheDir, "updates/Pusula-download.apk"), File(app.cacheDir, "updates/Pusula-update.apk"))
            app.updates.check()
            until { it.stage == UpdateStage.AVAILABLE || it.error != null }
            app.updates.download()
            val ready = until { it.stage == UpdateStage.READY || it.error != null }
            assertEquals(ready.error, UpdateStage.READY, ready.stage)
            // The installer receives the update through the app's "com.syvarix.pusula.updates"
            // content authority, with the file's path under it.
            assertEquals("content://com.syvarix.pusula.updates/updates/Pusula-update.apk", app.updates.installerUri().toString())
        } finally {
            server.stop()
        }
    }

    @Test
    fun withNoNewerReleaseTheAppIsCurrent() {
        // Same bytes as the 1.1.0 build, but announced as version 1.0.0 with code 1; the expected
        // stage is CURRENT.
        val same = File(app.cacheDir, "Pusula-1.0.0.apk").apply { writeBytes(File("target/update/Pusula-1.1.0.apk").readBytes()) }
        val server = UpdateServer(same, "1.0.0", 1, File("target/stub-tls.p12"), "pusula-stub").start()
        try {
            app.updates.check()
            val state = until { it.stage == UpdateStage.CURRENT || it.error != null }
            assertEquals(state.error, UpdateStage.CURRENT, state.stage)
        } finally {
            server.stop()
        }
    }
}
