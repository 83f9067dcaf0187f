/*
 * Keeps one worklog archive in Room as encoded chunks and exposes it as a decoded flow. All
 * previews and edits run under one mutex, and writes also run in a Room transaction. Imports
 * either merge text directly or take two steps: preview stages a decoded package in pending, and
 * accept merges that exact object.
 */
package com.syvarix.pusula.worklog

import android.content.Context
import android.database.SQLException
import android.net.Uri
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.syvarix.pusula.domain.WorkArchive
import com.syvarix.pusula.domain.WorkData
import com.syvarix.pusula.domain.Worklog
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorklogStore(private val context: Context) {
    internal val db: WorklogDatabase = Room.databaseBuilder(
        context.applicationContext,
        WorklogDatabase::class.java,
        "worklog.db",
    ).addCallback(
        object : RoomDatabase.Callback() {
            // Each time the database opens, WorklogDatabasePolicy.onOpen is applied to the
            // connection.
            override fun onOpen(database: SupportSQLiteDatabase) = WorklogDatabasePolicy.onOpen(database)
        },
    ).build()

    /**
     * Serializes previews, imports and edits so each merge reads the archive as last written.
     */
    private val lock = Mutex()
    /**
     * Holds the package staged by preview until accept or dismiss clears it; null means nothing is
     * staged.
     */
    val pending = MutableStateFlow<WorkData?>(null)

    val archive: Flow<WorkArchive> = db.archive()
        .observe()
        .map(WorklogChunks::decode)
        .flowOn(Dispatchers.IO)

    private suspend fun current() = WorklogChunks.decode(db.archive().get())

    suspend fun previewPackage(text: String): WorkData = lock.withLock {
        val incoming = Worklog.decode(text, System.currentTimeMillis())
        // The merged result is dropped, so this call only lets any exception from merge surface
        // before anything is written.
        Worklog.merge(current(), incoming, System.currentTimeMillis())
        incoming
    }

    suspend fun importPackage(text: String) = lock.withLock {
        val incoming = Worklog.decode(text, System.currentTimeMillis())
        db.withTransaction { put(Worklog.merge(current(), incoming, System.currentTimeMillis())) }
    }

    /**
     * Replaces the whole archive by deleting every row and inserting the new chunks; callers wrap
     * it in withTransaction so both steps commit together.
     */
    private suspend fun put(value: WorkArchive) {
        val chunks = WorklogChunks.encode(value)
        db.archive().clear()
        db.archive().put(chunks)
    }

    suspend fun preview(uri: Uri) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Cleared first so a preview that fails below leaves nothing staged.
                pending.value = null
                LocalWorklogDocuments.requireLocal(uri.scheme, uri.authority)
                val text = context.contentResolver.openInputStream(uri)
                    ?.use { input ->
                        val output = ByteArrayOutputStream()
                        val data = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(data)
                            if (read < 0) break
                            // The 32 MiB cap is 33,554,432 bytes and is checked before writing:
                            // with 33,550,000 bytes buffered, an 8,192-byte read would reach
                            // 33,558,192 and throw.
                            require(output.size() + read <= 32 * 1024 * 1024) { "Paket çok büyük." }
                            output.write(data, 0, read)
                        }
                        // REPORT makes malformed UTF-8 throw instead of being replaced.
                        Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(output.toByteArray()))
                            .toString()
                    }
                    ?: throw IllegalStateException("Dosya açılamadı.")
                val incoming = Worklog.decode(text, System.currentTimeMillis())
                Worklog.merge(current(), incoming, System.currentTimeMillis())
                pending.value = incoming
            }
        }
    }

    suspend fun accept(expected: WorkData) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Identity is compared, not equality, so a package staged by a later preview is
                // rejected even if its content matches.
                check(pending.value === expected) { "Önizleme değişti; dosyayı yeniden seç." }
                // The merge is redone against the archive as it is now, not as it was at preview
                // time.
                db.withTransaction { put(Worklog.merge(current(), expected, System.currentTimeMillis())) }
                pending.value = null
            }
        }
    }

    /**
     * Runs without the lock; a preview that holds the lock sets pending afterwards and overrides
     * this call.
     */
    fun dismiss() {
        pending.value = null
    }

    suspend fun mapProject(source: String, projectId: String?) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                db.withTransaction {
                    val archive = current()
                    // Throws unless the source equals the scope of some device's source.
                    check(archive.devices.any { data -> data.sources.any { source == Worklog.scope(data.deviceId, it.id) } })
                    val next = archive.mappings.toMutableMap()
                    if (projectId == null) next.remove(source) else next[source] = projectId
                    put(archive.copy(mappings = next))
                }
            }
        }
    }

    suspend fun prune() {
        withContext(Dispatchers.IO) {
            lock.withLock {
                db.withTransaction {
                    val old = current()
                    val next = Worklog.retain(old, System.currentTimeMillis())
                    // Skips the delete and reinsert when pruning removed nothing.
                    if (old != next) put(next)
                }
            }
        }
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        lock.withLock {
            pending.value = null
            db.withTransaction { db.archive().clear() }
            try {
                // A TRUNCATE checkpoint copies the write-ahead log into the database and empties
                // the log file; moveToFirst makes the query run.
                db.openHelper.writableDatabase
                    .query("PRAGMA wal_checkpoint(TRUNCATE)")
                    .use { it.moveToFirst() }
            } catch (e: SQLException) {
                // A failed checkpoint does not undo the clear.
            }
        }
    }
}
