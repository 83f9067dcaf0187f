/*
 * Periodic job scheduled by QuestionDelivery.configure that refreshes only when both "enabled" and
 * "notify" are on; it reports success when either is off and asks for a retry when refresh throws.
 */
package com.syvarix.pusula.questions

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class QuestionDeliveryWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result {
        val preferences =
            applicationContext.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("enabled", false) || !preferences.getBoolean("notify", false)) {
            return Result.success()
        }
        return try {
            QuestionDelivery.refresh(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
