/*
 * Registers WorkManager jobs under fixed unique names and picks one of two setups from
 * PrivateConnection(context).localOnly. In local-only mode, initialize cancels the sync, feedback
 * and conversation-question jobs by name and keeps only the 12-hour reminder refresh. Otherwise it
 * schedules a 6-hour sync, a 15-minute feedback job, an immediate one-off feedback run and the
 * reminder refresh. enqueueSync and enqueueFeedback start one-off runs and return without doing
 * anything in local-only mode. Periodic jobs use KEEP, so calling initialize again leaves an
 * existing schedule and its timing as they are.
 */
package com.syvarix.pusula.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schedules the app's WorkManager jobs; in local-only mode only reminder refreshes run. */
object BackgroundTasks {
    fun initialize(context: Context) {
        if (PrivateConnection(context).localOnly) {
            val workManager = WorkManager.getInstance(context)
            // These are the unique names used for the periodic and one-off network jobs in this
            // object, so switching to local-only stops both kinds.
            listOf(
                "pusula_sync",
                "pusula_sync_now",
                "pusula_feedback",
                "pusula_feedback_now",
                "pusula_conversation_questions",
            ).forEach(workManager::cancelUniqueWork)
            workManager.enqueueUniquePeriodicWork(
                "pusula_reminders",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ReminderRefreshWorker>(12, TimeUnit.HOURS).build(),
            )
            // Returning here skips all of the network-bound scheduling below.
            return
        }
        // The CONNECTED constraint holds each run back until a network is available.
        val sync = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pusula_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            sync,
        )
        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        val feedback = PeriodicWorkRequestBuilder<FeedbackWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pusula_feedback",
            ExistingPeriodicWorkPolicy.KEEP,
            feedback,
        )
        // This runs feedback once right away instead of waiting for the first periodic run to come
        // due.
        enqueueFeedback(context)
        val reminders = PeriodicWorkRequestBuilder<ReminderRefreshWorker>(12, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pusula_reminders",
            ExistingPeriodicWorkPolicy.KEEP,
            reminders,
        )
    }

    fun enqueueSync(context: Context) {
        if (PrivateConnection(context).localOnly) return
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE queues this request after a pending run with the same name, or
        // replaces that chain if it failed or was cancelled. Retries start at 30 seconds and grow
        // exponentially.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "pusula_sync_now",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    fun enqueueFeedback(context: Context) {
        if (PrivateConnection(context).localOnly) return
        val request = OneTimeWorkRequestBuilder<FeedbackWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "pusula_feedback_now",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }
}
