/*
 * Posts a periodic reminder to review the project step, showing only generic text. It reads the
 * current cooperative process from the application's store and stops early if there is no process,
 * notifications are not allowed, or CooperativeFlow.due says nothing is due. Otherwise it hands
 * store.notifyIfDue a block that builds and posts the notification, so the store decides whether
 * the block actually runs.
 */
package com.syvarix.pusula.cooperative

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.NotificationBubbles
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.R
import com.syvarix.pusula.domain.CooperativeFlow
import com.syvarix.pusula.reminders.ReminderScheduler
import kotlin.coroutines.cancellation.CancellationException

/** The notification shows only generic process text, never project content. */
class CooperativeReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    @SuppressLint("MissingPermission")
    override suspend fun doWork(): Result {
        val app = applicationContext as PusulaApplication
        val store = app.cooperative
        // With no process stored there is nothing to remind about; success keeps the periodic
        // schedule without retries.
        val process = store.current() ?: return Result.success()
        val now = System.currentTimeMillis()
        // Both gates are checked before touching the store, so a blocked or not-yet-due run posts
        // nothing.
        if (!ReminderScheduler.notificationsAllowed(app) || !CooperativeFlow.due(process, now)) {
            return Result.success()
        }
        // An IllegalStateException from the store is ignored; the worker still succeeds.
        runCatching {
            store.notifyIfDue(now) {
                val manager = app.getSystemService(NotificationManager::class.java)
                // Creating a channel whose id already exists does not add a second channel, so
                // doing it on every run is harmless.
                manager.createNotificationChannel(
                    NotificationChannel(
                        "cooperative",
                        "Proje takibi",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ),
                )
                // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
                // FLAG_UPDATE_CURRENT reuses the intent registered under the same request code.
                val open = PendingIntent.getActivity(
                    app,
                    CooperativeReminders.ID,
                    Intent(app, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // VISIBILITY_PRIVATE hides the text on a secure lock screen.
                val base = NotificationCompat.Builder(app, "cooperative")
                    .setSmallIcon(R.drawable.ic_pusula)
                    .setContentTitle("Pusula")
                    .setContentText("Proje adımını gözden geçir")
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                // Posting under the fixed ID replaces any earlier reminder instead of stacking
                // them, and CooperativeReminders.clear cancels this same ID.
                manager.notify(
                    CooperativeReminders.ID,
                    NotificationBubbles.decorate(
                        app,
                        base,
                        "cooperative",
                        "Pusula · Proje",
                        "Proje adımını gözden geçir",
                        Intent(app, MainActivity::class.java),
                    ).build(),
                )
            }
        }.onFailure {
            // Kotlin's CancellationException is itself an IllegalStateException, so it is checked
            // separately and rethrown so coroutine cancellation still propagates.
            if (it !is IllegalStateException || it is CancellationException) throw it
        }
        // Every path that reaches here reports success, so WorkManager never retries this run.
        return Result.success()
    }
}
