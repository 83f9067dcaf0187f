/*
 * Runs one background collection pass through the application's shared collection object. It
 * reports success, and asks WorkManager to retry when the pass throws.
 */
package com.syvarix.pusula.collection

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syvarix.pusula.PusulaApplication
import java.util.concurrent.CancellationException

/** Collects the enabled sources in the background (pusula_collection, pusula_collect_now). */
class CollectionWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        (applicationContext as PusulaApplication).collection.collect(foreground = false)
        Result.success()
    } catch (error: Exception) {
        // Cancellation is rethrown so that a stopped job ends as cancelled and is not scheduled
        // for a retry.
        if (error is CancellationException) throw error
        Result.retry()
    }
}
