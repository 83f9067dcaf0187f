/*
 * Stores user feedback reports in the local database before any network work, then sends pending
 * ones and merges server tickets back into the same rows. A screenshot is written as a file under
 * the app's files directory, named after the report id. The row keeps the file path until delivery
 * or a server refresh clears it. Two collectors started at construction copy the report list and
 * pending count into `ui`, and each method adds its own messages and progress flags. Every
 * suspending entry point takes `gate`, so save, flush, refresh and retry never overlap.
 */
package com.syvarix.pusula.data

import android.content.Context
import com.syvarix.pusula.ui.FeedbackUiState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Saves feedback reports locally first, sends pending ones to the configured server and
 * refreshes their status from it. All operations run under a single lock.
 */
class FeedbackService(
    private val context: Context,
    private val db: PusulaDatabase,
    private val connection: PrivateConnection,
    scope: CoroutineScope,
) {
    /**
     * A Mutex is not reentrant, so a method holding it must not call another locked method of this
     * class.
     */
    private val gate = Mutex()
    val ui = MutableStateFlow(FeedbackUiState())

    init {
        // Each collector lives as long as `scope`. Each one writes only its own field through
        // atomic `update`, so it cannot overwrite fields that the methods change at the same time.
        scope.launch { db.feedback().observe().collect { reports -> ui.update { it.copy(reports = reports) } } }
        scope.launch { db.feedback().observePendingCount().collect { count -> ui.update { it.copy(pendingCount = count) } } }
    }

    /**
     * Runs without the lock. Incrementing `saveFailureCount` makes each call produce a new state,
     * even for the same id, so the StateFlow does not drop a repeated failure as an equal value.
     */
    fun saveFailed(id: String) = ui.update {
        it.copy(
            failedSaveId = id,
            saveFailureCount = it.saveFailureCount + 1,
            message = "Bildirim telefonuna kaydedilemedi. Formdaki metnin korunuyor; tekrar deneyebilirsin.",
        )
    }

    suspend fun save(draft: FeedbackDraft) = gate.withLock {
        // Validation comes before any file or row is written, so an invalid draft leaves no trace.
        FeedbackValidation.validate(draft)
        // Saving the same id twice succeeds silently when text and kind match, but a mismatch
        // throws. `createdAt` and the attachment are not compared.
        db.feedback().find(draft.id)?.let { existing ->
            require(existing.text == draft.text && existing.kind == draft.kind) {
                "Aynı bildirim kimliği farklı içerikle kullanılamaz."
            }
            ui.update { it.copy(lastSavedId = draft.id, failedSaveId = null) }
            // Returning here skips the attachment write, so a repeated save never replaces the
            // stored file.
            return@withLock
        }
        val screenshot = draft.attachment?.let { attachment ->
            val directory = File(context.filesDir, "feedback_attachments").apply { mkdirs() }
            // `writeBytes` overwrites any existing file with this id as its name.
            File(directory, draft.id).also { it.writeBytes(attachment.bytes) }.absolutePath
        }
        try {
            db.feedback().insert(
                FeedbackReport(
                    id = draft.id,
                    kind = draft.kind,
                    text = draft.text,
                    createdAt = draft.createdAt,
                    endpoint = PrivateConnection.normalize(connection.endpoint),
                    screenshotPath = screenshot,
                    screenshotContentType = draft.attachment?.contentType,
                ),
            )
        } catch (error: Exception) {
            // Removes the file just written, so a failed insert leaves no file without a row, then
            // rethrows to the caller.
            screenshot?.let { File(it).delete() }
            throw error
        }
        // `localOnly` is checked before `configured`, so its message wins when both are true.
        val message = when {
            connection.localOnly -> "Bildirim yerel kutuya kaydedildi. Ayarlar → Yerel paylaşım ile Quick Share üzerinden gönder."
            connection.configured -> "Bildirim telefonuna kaydedildi; gönderim kuyruğunda."
            else -> "Bildirim kaydedildi. Göndermek için Ayarlar’dan erişim anahtarını gir."
        }
        ui.update { it.copy(lastSavedId = draft.id, failedSaveId = null, message = message) }
        // Background sending is scheduled only after a new insert, not on the duplicate path
        // above.
        BackgroundTasks.enqueueFeedback(context)
    }

    suspend fun flush() = gate.withLock {
        // Nothing is sent or changed, and the pending rows stay as they are.
        if (!connection.configured) {
            ui.update { it.copy(message = "Bildirim telefonunda bekliyor. Göndermek için Ayarlar’da sunucu erişim anahtarını kaydet.") }
            return@withLock
        }
        ui.update { it.copy(busy = true) }
        try {
            val connected = connection.credentials()
            val client = FeedbackClient(connected)
            // Only rows pending for the endpoint returned by `credentials()` are sent in this run.
            db.feedback().pending(connected.endpoint).forEach { report ->
                suspend fun block(error: Exception) {
                    if (error is CancellationException) throw error
                    val message = "Yerel bildirim veya görsel okunamıyor. Metnin korundu; yeni bildirimle tekrar gönder."
                    db.feedback().update(report.copy(deliveryState = "blocked", lastFailure = message))
                    ui.update { it.copy(message = message) }
                }
                val attachment = try {
                    report.screenshotPath?.let { path ->
                        val file = File(path)
                        // 5_242_880 is 5 × 1024 × 1024 bytes. A missing file or a 6 MiB image
                        // fails `check` and blocks the report.
                        check(file.isFile && file.length() <= 5_242_880L) {
                            "Görsel dosyası bulunamadı veya sınırı aşıyor."
                        }
                        // A stored path without a content type also blocks the report.
                        FeedbackAttachment(file.readBytes(), checkNotNull(report.screenshotContentType) { "Görsel türü eksik." })
                    }
                } catch (error: Exception) {
                    block(error)
                    return@forEach
                }
                val request = try {
                    // Rebuilding the draft runs validation again on the stored data before
                    // anything is sent.
                    FeedbackValidation.request(
                        FeedbackDraft(report.id, report.kind, report.text, report.createdAt, attachment),
                    )
                } catch (error: Exception) {
                    block(error)
                    return@forEach
                }
                try {
                    val ack = client.submit(request)
                    // The row drops its screenshot path before the file is deleted, so a failed
                    // delete leaves the row pointing nowhere. The two clock reads may differ
                    // slightly.
                    db.feedback().update(
                        report.copy(
                            screenshotPath = null,
                            deliveryState = "sent",
                            status = ack.status,
                            lastFailure = null,
                            receivedAt = System.currentTimeMillis(),
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                    report.screenshotPath?.let { File(it).delete() }
                    ui.update { it.copy(message = "Bildirim sunucuna gönderildi. Durumunu Ayarlar’dan izleyebilirsin.") }
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // Rejected requests are blocked; other failures stay pending and stop this run.
                    val blocked = error is FeedbackTransportException && error.statusCode in setOf(400, 409, 413, 415, 422)
                    val message = if (error is FeedbackTransportException) {
                        error.message ?: "Bildirim gönderilemedi."
                    } else {
                        "Bağlantı kurulamadı; bildirim telefonunda bekliyor."
                    }
                    db.feedback().update(
                        report.copy(
                            deliveryState = if (blocked) "blocked" else "pending",
                            lastFailure = message,
                        ),
                    )
                    ui.update { it.copy(message = message) }
                    // Rethrowing ends the loop, so later reports wait for the next flush, and
                    // `finally` still clears `busy`.
                    if (!blocked) throw error
                }
            }
        } finally {
            ui.update { it.copy(busy = false) }
        }
    }

    suspend fun refresh() = gate.withLock {
        // Unlike flush, this returns without a message when no connection is configured.
        if (!connection.configured) return@withLock
        ui.update { it.copy(refreshing = true) }
        try {
            val connected = connection.credentials()
            val tickets = FeedbackClient(connected).tickets()
            // Each ticket is handled on its own, and `return@forEach` only skips that ticket.
            tickets.tickets.forEach { ticket ->
                val current = db.feedback().find(ticket.id)
                // Only reports already sent to this endpoint are taken over from the server.
                if (current != null && (current.endpoint != connected.endpoint || current.deliveryState != "sent")) {
                    return@forEach
                }
                // Reached only when the id is unknown locally or the report was already sent to
                // this endpoint.
                if (current != null && (
                        current.text != ticket.text || current.kind != ticket.kind ||
                            current.createdAt != ticket.createdAt ||
                            current.screenshotContentType != ticket.screenshotType
                        )
                ) {
                    db.feedback().update(
                        current.copy(
                            deliveryState = "blocked",
                            lastFailure = "Sunucudaki aynı kimlik farklı içerik taşıyor. Yerel bildirim korundu.",
                        ),
                    )
                    return@forEach
                }
                // Server fields replace local ones. Only the local screenshot path is carried
                // over, and the next steps clear it.
                val updated = FeedbackReport(
                    id = ticket.id,
                    kind = ticket.kind,
                    text = ticket.text,
                    createdAt = ticket.createdAt,
                    endpoint = connected.endpoint,
                    screenshotPath = current?.screenshotPath,
                    screenshotContentType = ticket.screenshotType,
                    deliveryState = "sent",
                    status = ticket.status,
                    response = ticket.response,
                    releaseVersion = ticket.releaseVersion,
                    receivedAt = ticket.receivedAt,
                    updatedAt = ticket.updatedAt,
                )
                if (current == null) {
                    // A ticket with no local row is stored as a new sent report.
                    db.feedback().insert(updated)
                } else {
                    db.feedback().update(updated)
                    // The row is written with the old path first, and the path is cleared only
                    // after the delete call.
                    current.screenshotPath?.let { File(it).delete(); db.feedback().update(updated.copy(screenshotPath = null)) }
                }
            }
        } catch (error: Exception) {
            // Tickets handled before the failure keep their writes. Cancellation is rethrown
            // without a message.
            if (error !is CancellationException) {
                ui.update { it.copy(message = "Bildirim durumları şu an yenilenemedi; yerel liste korunuyor.") }
            }
            throw error
        } finally {
            ui.update { it.copy(refreshing = false) }
        }
    }

    suspend fun retry(id: String) = gate.withLock {
        // The database call changes the row's state, then background sending is scheduled, as in
        // save.
        db.feedback().retry(id)
        BackgroundTasks.enqueueFeedback(context)
    }
}
