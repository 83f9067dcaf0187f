package com.syvarix.pusula.reminders

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.NotificationBubbles
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.R
import com.syvarix.pusula.domain.DecisionReminderPolicy

/**
 * Posts what DecisionReminderPolicy computes: one review reminder per open decision at its
 * reviewAt, and, while the user keeps it on, the weekly invitation to write down a decision.
 */
object DecisionNotifications {
    const val ACTION = "com.syvarix.pusula.DECISION"
    const val LATER = "com.syvarix.pusula.DECISION_LATER"
    private const val CHANNEL = "decisions"
    private const val DISCOVERY = "discovery"

    private fun preferences(context: Context) = context.getSharedPreferences("decision_reminders", Context.MODE_PRIVATE)

    /** The id a decision's notification is posted under, so ‘Şimdi değil’ can close it. */
    fun notificationId(id: String) = ("decision:$id").hashCode()

    fun discoveryEnabled(context: Context): Boolean = preferences(context).getBoolean("discovery", false)

    fun enable(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean("discovery", enabled).commit()
    }

    private fun pending(context: Context, id: String) = PendingIntent.getBroadcast(
        context, ("decision:$id").hashCode(),
        Intent(context, ReminderReceiver::class.java).setAction(ACTION)
            .setData(Uri.parse("pusula://decision/" + Uri.encode(id))).putExtra("decision_id", id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun schedule(context: Context, state: com.syvarix.pusula.domain.PusulaState) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val preferences = preferences(context)
        preferences.getStringSet("ids", emptySet()).orEmpty().forEach { manager.cancel(pending(context, it)) }
        val now = System.currentTimeMillis()
        val armed = mutableSetOf<String>()
        fun arm(id: String, at: Long) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, maxOf(at, now), pending(context, id))
            armed += id
        }
        DecisionReminderPolicy.pending(state, preferences.getStringSet("delivered", emptySet()).orEmpty())
            .forEach { arm(it.id, it.reviewAt ?: now) }
        if (discoveryEnabled(context)) {
            arm(DISCOVERY, DecisionReminderPolicy.nextDiscoveryAt(now, preferences.getLong("last_discovery", 0L), state.profile.timeZone))
        }
        preferences.edit().putStringSet("ids", armed).apply()
    }

    suspend fun post(context: Context, id: String) {
        if (!ReminderScheduler.notificationsAllowed(context)) return
        val state = (context.applicationContext as PusulaApplication).repository.snapshot()
        val preferences = preferences(context)
        val now = System.currentTimeMillis()
        val (title, text) = if (id == DISCOVERY) {
            if (!discoveryEnabled(context) ||
                !DecisionReminderPolicy.discoveryDue(now, preferences.getLong("last_discovery", 0L), state.profile.timeZone)
            ) return
            preferences.edit().putLong("last_discovery", now).commit()
            "Bu hafta bir karar var mı?" to "Ertelediğin bir kararı birkaç cümleyle yaz."
        } else {
            val delivered = preferences.getStringSet("delivered", emptySet()).orEmpty()
            DecisionReminderPolicy.pending(state, delivered).firstOrNull { it.id == id && (it.reviewAt ?: 0) <= now } ?: return
            preferences.edit().putStringSet("delivered", delivered + id).commit()
            // The decision's own text stays in the app; the bubble and the shade only say it is time.
            "Karara tekrar bak" to "Seçtiğin gözden geçirme tarihi geldi."
        }
        val open = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("decision_destination", if (id == DISCOVERY) "new" else state.decisions.first { it.id == id }.decisionId)
        val tap = PendingIntent.getActivity(context, ("decision:$id").hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Kararlar", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_pusula)
            .setContentTitle(title).setContentText(text).setContentIntent(tap).setAutoCancel(true)
            .addAction(0, "Şimdi değil", PendingIntent.getBroadcast(context, ("decision:$id").hashCode(), Intent(context, ReminderReceiver::class.java).setAction(LATER).putExtra("decision_id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        manager.notify(notificationId(id), NotificationBubbles.decorate(context, notification, "decisions", "Pusula · Karar", "$title: $text", open).build())
        schedule(context, state)
    }
}
