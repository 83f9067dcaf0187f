/*
 * Schedules and delivers habit-opportunity reminders through AlarmManager alarms that fire
 * ReminderReceiver broadcasts. schedule cancels every alarm whose id was saved in the "reminders"
 * preferences on the previous run, arms a fresh alarm for each upcoming uncompleted opportunity,
 * and saves the new id set so the next run can cancel those alarms. When an alarm fires, notify
 * reloads state, checks that the opportunity is still open, and posts a notification. Both public
 * entry points run inside diagnostics measurement.
 */
package com.syvarix.pusula.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.NotificationBubbles
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.R
import com.syvarix.pusula.data.DiagnosticCategory
import com.syvarix.pusula.data.DiagnosticOutcome
import com.syvarix.pusula.data.LogOperation
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.OpportunityStatus
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.nextScheduledDay
import java.time.Instant

object ReminderScheduler {
    const val CHANNEL = "habit_opportunities"

    fun notificationsAllowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * The request code comes from the id's hash, and the data Uri embeds the encoded id, so each
     * opportunity gets its own PendingIntent. Rebuilding it with the same id yields a matching
     * intent, which lets cancel find the earlier alarm.
     */
    private fun pending(context: Context, id: String) = PendingIntent.getBroadcast(context, id.hashCode(), Intent(context, ReminderReceiver::class.java).setAction("com.syvarix.pusula.REMIND").setData(Uri.parse("pusula://opportunity/" + Uri.encode(id))).putExtra("opportunity_id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun schedule(context: Context, state: PusulaState) {
        val app = context.applicationContext as PusulaApplication
        app.diagnostics.measureBlocking(DiagnosticCategory.APP, LogOperation.REMINDER_SCHEDULE) {
            scheduleInternal(context, state)
        }
    }

    private fun scheduleInternal(context: Context, state: PusulaState) {
        DecisionNotifications.schedule(context, state)
        val manager = context.getSystemService(AlarmManager::class.java)
        val preferences = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
        // Earlier alarms are cancelled first, so opportunities that have changed or disappeared do
        // not fire stale reminders.
        for (id in preferences.getStringSet("ids", emptySet()).orEmpty()) manager.cancel(pending(context, id))
        val now = System.currentTimeMillis()
        val zone = java.time.ZoneId.of(state.profile.timeZone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val desired = mutableSetOf<String>()
        if (notificationsAllowed(context)) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "Alışkanlık fırsatları", NotificationManager.IMPORTANCE_DEFAULT))
            // Covers today through today+6. For each GOOD habit, the next line also adds the
            // scheduled day that nextScheduledDay returns for the date seven days ahead, skipping
            // nulls. The set removes duplicate dates.
            val days = (0L..6L).map { today.plusDays(it).toString() }.toMutableSet()
            state.habits.filter { it.kind == HabitKind.GOOD }.mapNotNullTo(days) { PusulaEngine.nextScheduledDay(state, it.id, today.plusDays(7).toString()) }
            days.forEach { date ->
                PusulaEngine.opportunities(state, date, now).forEach { opportunity ->
                    if (opportunity.status != OpportunityStatus.COMPLETED) {
                        // The trigger is 30 minutes before closing, but never earlier than
                        // opening. If an opportunity opens at 09:00 and closes at 10:00, it fires
                        // at 09:30. If it opens at 09:45 and closes at 10:00, it fires at 09:45.
                        val closeWarning = opportunity.closesAt - 30 * 60_000
                        val trigger = maxOf(opportunity.opensAt, closeWarning)
                        // Past triggers are skipped and are not recorded, so they are never
                        // cancelled later.
                        if (trigger > now) {
                            val intent = pending(context, opportunity.id)
                            // On Android S and later without exact-alarm permission, an inexact
                            // alarm is used instead, so delivery may be delayed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent)
                            else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent)
                            desired += opportunity.id
                        }
                    }
                }
            }
        }
        // apply writes in the background. The saved set is exactly what the next schedule call
        // will cancel.
        preferences.edit().putStringSet("ids", desired).apply()
    }

    suspend fun notify(context: Context, opportunityId: String) {
        val app = context.applicationContext as PusulaApplication
        app.diagnostics.measure(DiagnosticCategory.APP, LogOperation.REMINDER_CHECK) {
            notifyInternal(context, opportunityId)
        }
    }

    private suspend fun notifyInternal(context: Context, opportunityId: String) {
        if (!notificationsAllowed(context)) return
        val app = context.applicationContext as PusulaApplication
        val repository = app.repository
        val state = repository.snapshot()
        val now = System.currentTimeMillis()
        // The opportunity is looked up again at firing time. If it is no longer OPEN today, the
        // method returns silently and records no delivery.
        val opportunity = PusulaEngine.opportunities(state, PusulaEngine.today(state, now), now)
            .firstOrNull { it.id == opportunityId && it.status == OpportunityStatus.OPEN } ?: return
        val habit = state.habits.firstOrNull { it.id == opportunity.habitId } ?: return
        val tap = PendingIntent.getActivity(context, opportunityId.hashCode(), Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // take(5) keeps the HH:mm part of the local closing time.
        val close = Instant.ofEpochMilli(opportunity.closesAt).atZone(java.time.ZoneId.of(state.profile.timeZone)).toLocalTime()
        val notification = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_pusula).setContentTitle(habit.name).setContentText(close.toString().take(5) + " öncesinde küçük bir adım. Zinciri yaşatabilirsin.").setContentIntent(tap).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_SECRET)
        // Using the id's hash as the notification id means a repeat alarm replaces the earlier
        // notification for the same opportunity.
        context.getSystemService(NotificationManager::class.java).notify(opportunityId.hashCode(), NotificationBubbles.decorate(context, notification, "habits", "Pusula · Hatırlatma", "${habit.name}: ${close.toString().take(5)} öncesinde küçük bir adım.", Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)).build())
        // Delivery is recorded only after the notification has been posted.
        app.diagnostics.record(DiagnosticCategory.APP, DiagnosticOutcome.SUCCESS, operation = LogOperation.REMINDER_DELIVERY)
    }
}
