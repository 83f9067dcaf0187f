/*
 * Tests record sync between the repository, the stub server and fresh in-memory databases. Records
 * are pushed and then pulled into a new database, a refused token surfaces its message, and an
 * older remote edit loses to a newer local one. A hand-built HTTPS server returns a record below
 * the stored cursor, and the client must refuse it without storing anything.
 */
package com.syvarix.pusula.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.ScheduleVersion
import com.syvarix.pusula.stubs.PrivateServer
import com.syvarix.pusula.ui.UiCommand
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val keys = File("target/stub-tls.p12")
    private val server = PrivateServer("secret", keys, "pusula-stub").start()
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    @After
    fun stop() = server.stop()

    @Test
    fun recordsReachTheServerAndComeBackToAFreshDevice() = runBlocking {
        val repository = app.repository
        // The endpoint is given with a trailing slash, and sync still works with it.
        repository.dispatch(UiCommand.ConfigureSync(server.endpoint + "/", "secret"))
        repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz", trackingStartedAt = 1)))
        repository.dispatch(UiCommand.SaveGoodHabit(Habit("walk", "Yürüyüş", HabitKind.GOOD, createdAt = 1), ScheduleVersion("s", "walk", 1)))
        repository.synchronize()
        // After sync nothing is left pending.
        assertEquals(0, repository.syncUi.value.pendingCount)
        val fresh = Room.inMemoryDatabaseBuilder(app, PusulaDatabase::class.java).build()
        // A second connection built from the same app uses the saved endpoint and token, acting as
        // a fresh device.
        SyncClient(fresh, PrivateConnection(app)).synchronize()
        val state = RecordCodec.state(fresh.records().all())
        assertEquals(listOf("Yürüyüş"), state.habits.map { it.name })
        assertEquals("Deniz", state.profile.name)

        repository.dispatch(UiCommand.ConfigureSync(server.endpoint, "wrong"))
        // The same server refuses the wrong token, and sync throws with the message also shown in
        // syncUi.
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { repository.synchronize() } }
        assertEquals("Sunucu erişim anahtarını kabul etmedi.", refused.message)
        assertEquals(refused.message, repository.syncUi.value.message)
    }

    @Test
    fun anOlderEditFromAnotherDeviceDoesNotReplaceTheNewerLocalOne() = runBlocking {
        val repository = app.repository
        repository.dispatch(UiCommand.ConfigureSync(server.endpoint, "secret"))
        repository.dispatch(UiCommand.SaveGoodHabit(Habit("walk", "Yürüyüş", HabitKind.GOOD, createdAt = 1), ScheduleVersion("s", "walk", 1)))
        val other = Room.inMemoryDatabaseBuilder(app, PusulaDatabase::class.java).build()
        // The other device's version of walk is stamped 1_000, far older than the local save made
        // just now.
        other.records().insert(listOf(RecordCodec.record("habit", Habit("walk", "Koşu", HabitKind.GOOD, createdAt = 1), 1_000)))
        // The other device syncs first, so the server holds its older edit when the local device
        // syncs.
        SyncClient(other, PrivateConnection(app)).synchronize()
        repository.synchronize()
        // The local name survives the exchange.
        assertEquals(listOf("Yürüyüş"), repository.snapshot().habits.map { it.name })
    }

    @Test
    fun aReplyThatBreaksTheOrderIsRefusedAndNothingIsStored() = runBlocking {
        // A server that answers with a record below the cursor it was sent.
        val bad = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "pusula-stub".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "pusula-stub".toCharArray()) }
        // The server presents the same keystore as the stub, so the client accepts its TLS
        // connection.
        bad.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        bad.createContext("/v1/sync") { exchange ->
            val body = """{"cursor":5,"records":[{"sequence":3,"id":"x","kind":"profile","payload":{"id":"x"},"createdAt":1}],"acknowledgedIds":[],"hasMore":false}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        bad.start()
        try {
            val connection = PrivateConnection(app).apply { save("https://localhost:${bad.address.port}", "t") }
            val db = Room.inMemoryDatabaseBuilder(app, PusulaDatabase::class.java).build()
            // The cursor is stored under a key built from the endpoint, so this client sends 4.
            db.records().metadata(SyncMetadata("cursor:https://localhost:${bad.address.port}", "4"))
            val failure = assertThrows(IllegalArgumentException::class.java) { runBlocking { SyncClient(db, connection).synchronize() } }
            assertEquals("Sunucunun kayıt sırası geçersiz.", failure.message)
            // The refused reply leaves the database empty; no part of it is stored.
            assertEquals(emptyList<StoredRecord>(), db.records().all())
        } finally {
            bad.stop(0)
        }
    }
}
