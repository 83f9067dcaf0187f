/*
 * Tests encrypted transfer packages. It covers exporting records under a passphrase, refusing a
 * wrong passphrase and altered ciphertext, previewing incoming rows, and applying them so that a
 * second apply adds nothing. It also checks that row fingerprints ignore key order, that removed
 * rows travel as empty values with their history, and that attachments are limited by folder and
 * size.
 */
package com.syvarix.pusula.transfer

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.data.RecordCodec
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.ScheduleVersion
import com.syvarix.pusula.ui.UiCommand
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TransferTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    @Test
    fun anExportedPackageBringsTheRecordsBackWithTheSamePassphraseOnly() = runBlocking {
        app.repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz", trackingStartedAt = 1)))
        app.repository.dispatch(UiCommand.SaveGoodHabit(Habit("walk", "Yürüyüş", createdAt = 1), ScheduleVersion("s", "walk", 1)))
        // Each export overwrites the same file, so only the last one, made under uzun-parola, is
        // read back.
        val file = File(app.cacheDir, "paket.pusula")
        // Seven characters are refused with the check's own reason; eight export.
        assertEquals("Parola en az 8 karakter olmalı.", assertThrows(IllegalArgumentException::class.java) { app.transfer.export(setOf("records"), "1234567", file) }.message)
        // Eight characters meet the minimum.
        app.transfer.export(setOf("records"), "12345678", file)
        app.transfer.export(setOf("records"), "uzun-parola", file)
        // Clearing every table on the IO dispatcher empties the store, as decoding its records to
        // no habits confirms.
        withContext(Dispatchers.IO) { app.repository.db.clearAllTables() }
        assertEquals(emptyList<String>(), RecordCodec.state(app.repository.db.records().all()).habits.map { it.name })

        // A wrong passphrase fails at the import stage.
        val wrong = assertThrows(TransferFailure::class.java) { app.transfer.open(file.readText(), "baska-parola") }
        assertEquals(TransferStage.IMPORT, wrong.stage)
        // Inserting characters at the start of the ciphertext value makes the package unreadable,
        // even with the right passphrase.
        assertThrows(TransferFailure::class.java) { app.transfer.open(file.readText().replaceFirst("ciphertext\":\"", "ciphertext\":\"AAAA"), "uzun-parola") }

        val incoming = app.transfer.open(file.readText(), "uzun-parola")
        // The preview groups all three incoming rows under records.
        assertEquals(mapOf("records" to 3), LocalTransferPreviewGrouping(incoming.rows).eachCount())
        // Applying writes the three rows, and the habit reappears in a fresh snapshot.
        assertEquals(3, app.transfer.apply(incoming))
        assertEquals(listOf("Yürüyüş"), app.repository.snapshot().habits.map { it.name })
        // Applying again adds nothing.
        assertEquals(0, app.transfer.apply(incoming))
    }

    @Test
    fun fingerprintsIgnoreKeyOrderAndVanishedRowsTravelEmpty() {
        // The same pairs, inserted in the opposite order.
        val a = buildJsonObject { put("x", JsonPrimitive(1)); put("y", JsonPrimitive("b")) }
        val b = buildJsonObject { put("y", JsonPrimitive("b")); put("x", JsonPrimitive(1)) }
        assertEquals(TransferProtocol.fingerprint(a), TransferProtocol.fingerprint(b))
        // A row's fingerprint differs from the fingerprint of a missing value.
        assertTrue(TransferProtocol.fingerprint(a) != TransferProtocol.fingerprint(null))
        LocalOffice.put(app, "shared.text/1", buildJsonObject { put("text", JsonPrimitive("merhaba")) })
        val file = File(app.cacheDir, "ilk.pusula")
        app.transfer.export(setOf("shared.text"), "uzun-parola", file)
        // Exporting records the exported row's fingerprint in that key's history.
        assertEquals(listOf(TransferProtocol.fingerprint(LocalOffice.rows(app)["shared.text/1"])), app.transfer.history("shared.text/1"))
        // Putting null removes the row locally.
        LocalOffice.put(app, "shared.text/1", null)
        app.transfer.export(setOf("shared.text"), "uzun-parola", file)
        // The removed row travels with a null value and one ancestor, matching the one fingerprint
        // exported for that key before.
        val row = app.transfer.open(file.readText(), "uzun-parola").rows.single()
        assertNull(row.value)
        assertEquals(1, row.ancestors.size)
    }

    @Test
    fun attachmentsOnlyFromTheAllowedFolderAndWithinTheSize() {
        val root = File(app.filesDir, "feedback_attachments").apply { mkdirs() }
        val inside = File(root, "a").apply { writeBytes(ByteArray(10)) }
        val outside = File(app.filesDir, "b").apply { writeBytes(ByteArray(10)) }
        val warnings = mutableListOf<String>()
        // A 10-byte file inside the allowed folder passes a 10-byte limit, so the size limit is
        // inclusive.
        assertEquals(10, TransferExportPolicy.attachment(inside, root, 10, warnings)!!.size)
        // A file over the limit or outside the folder is left out, and each refusal adds a
        // warning.
        assertNull(TransferExportPolicy.attachment(inside, root, 9, warnings))
        assertNull(TransferExportPolicy.attachment(outside, root, 10, warnings))
        assertEquals(2, warnings.size)
    }
}
