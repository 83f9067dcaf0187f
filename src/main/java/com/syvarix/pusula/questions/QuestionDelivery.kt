/*
 * Keeps a periodic background job that fetches written questions and office messages, caches them
 * in the "conversation_questions" preferences and posts one shared notification for ones not yet
 * announced. configure schedules or cancels the worker, the worker calls refresh, and refresh
 * writes "inbox" and "office_history" before passing items to notify. cached rebuilds the list
 * offline from the stored inbox, and closed records a dismissed id and drops that cache. The keys
 * "enabled", "notify", "closed", "notified" and the quiet-hour values are shared state read by
 * several of these methods.
 */
package com.syvarix.pusula.questions

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.syvarix.pusula.NotificationBubbles
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.R
import com.syvarix.pusula.data.PrivateConnection
import com.syvarix.pusula.transfer.LocalOffice
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object QuestionDelivery {
    private const val WORK = "pusula_conversation_questions"
    private const val CHANNEL = "conversation_questions"
    /**
     * A single fixed id means each new post replaces the previous one, and cancel removes
     * whichever is showing.
     */
    private const val NOTIFICATION = 7401

    fun configure(context: Context, enabled: Boolean) {
        val work = WorkManager.getInstance(context)
        // In local-only mode the periodic job is stopped but any visible notification is left in
        // place, unlike the disabled branch below.
        if (PrivateConnection(context).localOnly) {
            work.cancelUniqueWork(WORK)
            return
        }
        if (!enabled) {
            work.cancelUniqueWork(WORK)
            cancel(context)
            return
        }
        val request =
            PeriodicWorkRequestBuilder<QuestionDeliveryWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints
                        .Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()
        // KEEP leaves an already scheduled job untouched, so calling configure again does not
        // restart its 15-minute period.
        work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
    }

    fun cached(context: Context): List<IncomingQuestion> {
        val preferences = context.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE)
        val cached = preferences.getString("inbox", """{"questions":[]}""") ?: """{"questions":[]}"""
        val now = System.currentTimeMillis()
        // The client is built with a lambda that ignores its three arguments and returns the
        // stored string, so inbox() parses the cache the same way as a fetched inbox; a parse
        // failure gives an empty list, and entries whose expiresAt has passed are dropped.
        return runCatching { QuestionClient { _, _, _ -> cached }.inbox() }
            .getOrDefault(emptyList())
            .filter { it.expiresAt > now }
    }

    fun refresh(context: Context): List<IncomingQuestion> {
        val preferences = context.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("enabled", false)) {
            return emptyList()
        }
        // This local-only branch stores the LocalOffice response string as is and notifies only
        // questions, without the office-reply items built in the other branch.
        if (PrivateConnection(context).localOnly) {
            val questions =
                QuestionClient.connected(PrivateConnection(context)).inbox().filterNot {
                    it.id in preferences.getStringSet("closed", emptySet()).orEmpty()
                }
            preferences.edit()
                .putString(
                    "inbox",
                    JSONObject()
                        .put(
                            "questions",
                            JSONArray().apply {
                                questions.forEach { question ->
                                    put(
                                        JSONObject()
                                            .put("id", question.id)
                                            .put("question", question.question)
                                            .put("expiresAt", question.expiresAt),
                                    )
                                }
                            },
                        ).toString(),
                ).putString(
                    "office_history",
                    LocalOffice.exchange(context, "GET", "/v1/messages", null),
                ).commit()
            notify(context, questions)
            return questions
        }
        val client =
            QuestionClient.connected(
                PrivateConnection(context),
                (context.applicationContext as PusulaApplication).diagnostics,
            )
        // Both fetches run before any preference is written, so an exception from either leaves
        // the cache unchanged and reaches the worker, which then asks for a retry.
        val questions = client.inbox()
        val messages = client.messages()
        val hidden = preferences.getStringSet("closed", emptySet()).orEmpty()
        val finalQuestions = questions.filterNot { it.id in hidden }
        val cached = JSONArray()
        finalQuestions.forEach { question ->
            cached.put(
                JSONObject()
                    .put("id", question.id)
                    .put("question", question.question)
                    .put("expiresAt", question.expiresAt),
            )
        }
        // "enabled" is checked again after the network calls, so delivery switched off meanwhile
        // neither updates the cache nor notifies.
        if (!preferences.getBoolean("enabled", false)) return emptyList()
        val history = JSONArray()
        messages.forEach { message ->
            history.put(
                JSONObject()
                    .put("id", message.id)
                    .put("message", message.message)
                    .put("createdAt", message.createdAt)
                    .put("reply", message.reply ?: JSONObject.NULL)
                    .put("answeredAt", message.answeredAt ?: JSONObject.NULL),
            )
        }
        preferences
            .edit()
            .putString("inbox", JSONObject().put("questions", cached).toString())
            .putString("office_history", JSONObject().put("messages", history).toString())
            .commit()
        // Each answered message becomes a notify-only item with an "office_" id, so it is tracked
        // in "notified" apart from question ids. Long.MAX_VALUE makes it pass the expiry filter,
        // and the notification timeout clamps it to 24 hours. These items are neither cached nor
        // returned.
        val replies =
            messages
                .filter { it.reply != null && it.answeredAt != null }
                .map {
                    IncomingQuestion(
                        "office_${it.id}",
                        "Görüşme Ofisinde yanıt var",
                        Long.MAX_VALUE,
                    )
                }
        notify(context, finalQuestions + replies)
        return finalQuestions
    }

    fun closed(
        context: Context,
        id: String,
    ) {
        val preferences = context.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE)
        val closed = preferences.getStringSet("closed", emptySet()).orEmpty()
        preferences
            .edit()
            .putStringSet(
                "closed",
                (closed + id).toList().takeLast(100).toSet(),
            )
            .remove("draft_$id")
            .remove("inbox")
            .commit()
        cancel(context)
    }

    fun notify(
        context: Context,
        questions: List<IncomingQuestion>,
    ) {
        val preferences = context.getSharedPreferences("conversation_questions", Context.MODE_PRIVATE)
        // Returning here leaves any notification already posted in place; only the empty case
        // below cancels it.
        if (!preferences.getBoolean("enabled", false) || !preferences.getBoolean("notify", false)) return
        val now = System.currentTimeMillis()
        val manager = context.getSystemService(NotificationManager::class.java)
        val hidden = preferences.getStringSet("closed", emptySet()).orEmpty()
        // For example, a question closed earlier or one with expiresAt = now - 1 is removed here,
        // and if nothing is left the current notification is cancelled.
        val active = questions.filter { it.id !in hidden && it.expiresAt > now }
        if (active.isEmpty()) {
            cancel(context)
            return
        }
        // Below API 33 posting needs no runtime permission, so only newer versions check
        // POST_NOTIFICATIONS.
        val permission =
            Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
                PackageManager.PERMISSION_GRANTED
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Sohbetten yazılı sorular",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // Re-creating an existing channel does not reset importance the user changed, so a channel
        // the user turned off is detected here and nothing is posted.
        if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return
        // "notified" holds ids already announced, so only questions that are unseen and pass the
        // policy check trigger a new post.
        val seen = preferences.getStringSet("notified", emptySet()).orEmpty()
        val newQuestions =
            active.filter { question ->
                question.id !in seen &&
                    QuestionPolicy.canNotify(
                        preferences.getBoolean("notify", false),
                        permission && manager.areNotificationsEnabled(),
                        now,
                        question.expiresAt,
                        preferences.getInt("quiet_start", 22 * 60),
                        preferences.getInt("quiet_end", 8 * 60),
                    )
            }
        if (newQuestions.isEmpty()) return
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                74,
                Intent(context, QuestionInboxActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // The timeout runs until the earliest expiry among the new items, clamped between 1 ms and
        // 24 hours; a question expiring in 30 minutes gives 1,800,000 ms.
        val notificationBuilder =
            try {
                NotificationCompat
                    .Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_pusula)
                    .setContentTitle("Pusula'da bir soru var")
                    .setContentText("Görmek ve istersen yanıtlamak için dokun.")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setTimeoutAfter(
                        (newQuestions.minOf { it.expiresAt } - now).coerceIn(
                            1,
                            24 * 60 * 60_000L,
                        ),
                    )
            } catch (_: SecurityException) {
                // Returning without updating "notified" leaves these questions unseen, so a later
                // call tries them again.
                return
            }
        try {
            manager.notify(
                NOTIFICATION,
                NotificationBubbles.decorate(
                    context,
                    notificationBuilder,
                    "office",
                    "Görüşme Ofisi",
                    "Pusula'da bir soru var. Görmek ve istersen yanıtlamak için dokun.",
                    Intent(context, QuestionInboxActivity::class.java),
                    office = true,
                ).build(),
            )
            // The stored set keeps only seen ids that are still active, plus the new ones; with
            // seen {a, b}, active {b, c} and new {c}, it becomes {b, c}, pruning expired or closed
            // ids.
            preferences
                .edit()
                .putStringSet("notified", (seen.intersect(active.map { it.id }.toSet()) + newQuestions.map { it.id }))
                .commit()
        } catch (_: SecurityException) {
        }
    }
}
