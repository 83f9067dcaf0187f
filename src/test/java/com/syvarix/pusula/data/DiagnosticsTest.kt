/*
 * Covers the private diagnostics log. The first test turns diagnostics on, dispatches a command
 * and records a crash. A second instance then reads a summary with both, and clearing resets the
 * counts. The second test traces the per-layer retention rule on hand-built events. The third
 * writes, reads and deletes one encrypted log file and shows that its content is bound to its file
 * name.
 */
package com.syvarix.pusula.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.ui.UiCommand
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiagnosticsTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    @Test
    fun commandsShowInTheSummaryAndClearEmptiesIt() = runBlocking {
        // Diagnostics are switched on before the profile is saved so that command is recorded.
        app.repository.dispatch(UiCommand.SetDiagnostics(true))
        app.repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz")))
        app.diagnostics.record(DiagnosticCategory.APP, DiagnosticOutcome.CRASH, IllegalStateException("x"), operation = LogOperation.UNCAUGHT)
        // A new instance reads what the first one wrote, as after a restart.
        val reopened = PrivateDiagnostics(app)
        val summary = reopened.summary()
        assertTrue(summary, summary.contains("SAVE_PROFILE"))
        // The summary counts the recorded crash as "crash 1".
        assertTrue(summary, summary.contains("crash 1"))
        app.repository.dispatch(UiCommand.ClearDiagnostics)
        // After clearing, a fresh instance reports zero for the usage, system and crash layers.
        assertTrue(PrivateDiagnostics(app).summary().contains("kullanım 0, sistem 0, crash 0"))
    }

    @Test
    fun retentionKeepsEachLayerWithinItsDaysAndCount() {
        val day = 86_400_000L
        val now = 100 * day
        // Events differ only in sequence, layer and time; the other fields are fixed.
        fun event(sequence: Long, layer: LogLayer, at: Long) = LayeredLogEvent(
            sequence, 1, 0, at, layer, LogOperation.LEGACY, DiagnosticCategory.APP, DiagnosticOutcome.OPEN, DiagnosticError.NONE, 0, 1,
        )
        // 4,005 usage events, all 1 ms before now, so only the count limit can remove them.
        val usage = (1L..4_005L).map { event(it, LogLayer.USAGE, now - 1) }
        val old = listOf(event(5_000, LogLayer.SYSTEM, now - 15 * day), event(5_001, LogLayer.CRASH, now - 15 * day), event(5_002, LogLayer.CRASH, now + 1))
        // retain gets the three non-usage events first and the usage events after them.
        val kept = LayeredLogPolicy.retain(old + usage, now)
        // The usage layer is cut to 4,000 events.
        assertEquals(4_000, kept.count { it.layer == LogLayer.USAGE })
        // Sequences 1–5 are dropped, so the result starts at 6.
        assertEquals(6L, kept.first().sequence)
        // A 15-day-old crash is kept while a 15-day-old system event is not, and a crash stamped
        // after now is dropped too.
        assertEquals(listOf(5_001L), kept.filter { it.layer != LogLayer.USAGE }.map { it.sequence })
    }

    @Test
    fun encryptedFileRoundTripsAndRejectsAnotherName() {
        val directory = File(app.noBackupFilesDir, "test-logs").apply { mkdirs() }
        val file = EncryptedLogFile(directory, "a.bin")
        // Reading before any write gives null.
        assertNull(file.read())
        file.write("merhaba".toByteArray())
        assertArrayEquals("merhaba".toByteArray(), file.read())
        // The raw file bytes, viewed one char per byte, do not contain the plaintext.
        assertTrue(!File(directory, "a.bin").readBytes().toString(Charsets.ISO_8859_1).contains("merhaba"))
        // The name is bound to the ciphertext: a copy under another name does not open.
        File(directory, "a.bin").copyTo(File(directory, "b.bin"))
        assertThrows(Exception::class.java) { EncryptedLogFile(directory, "b.bin").read() }
        file.delete()
        // After delete the file reads as absent again.
        assertNull(file.read())
    }
}
