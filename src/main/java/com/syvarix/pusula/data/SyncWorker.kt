/*
 * Runs one repository synchronization as WorkManager background work, taking the repository from
 * the application object. A failure asks WorkManager to retry later.
 */
package com.syvarix.pusula.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syvarix.pusula.PusulaApplication
import java.util.concurrent.CancellationException

class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as PusulaApplication).repository
        // An unconfigured sync ends the work as success rather than retrying indefinitely.
        if (!repository.syncUi.value.configured) return Result.success()
        return try {
            repository.synchronize()
            Result.success()
        } catch (exception: Exception) {
            // Cancellation is rethrown so that a stopped worker is not reported as a retry.
            if (exception is CancellationException) throw exception
            Result.retry()
        }
    }
}
