/*
 * Reschedules reminders from a fresh repository snapshot, reached through the application, which
 * must be a PusulaApplication for the cast to hold; success is returned whenever scheduling does
 * not throw.
 */
package com.syvarix.pusula.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.reminders.ReminderScheduler

class ReminderRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as PusulaApplication).repository
        ReminderScheduler.schedule(applicationContext, repository.snapshot())
        return Result.success()
    }
}
