/*
 * Schedules the reminder worker as unique periodic work and cancels its notification. Both use the
 * shared ID.
 */
package com.syvarix.pusula.cooperative

import android.app.NotificationManager
import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object CooperativeReminders {
    const val ID = 640031

    fun initialize(context: Context) {
        // KEEP leaves an already-queued request untouched, so calling this on every start does not
        // reset the schedule; 15 minutes is WorkManager's minimum periodic interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "cooperative_check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CooperativeReminderWorker>(
                15,
                TimeUnit.MINUTES,
            ).build(),
        )
    }

    /** Cancels the process reminder notification. */
    fun clear(context: Context) {
        // Cancels only the notification; the periodic work stays scheduled.
        context.getSystemService(NotificationManager::class.java).cancel(ID)
    }
}
