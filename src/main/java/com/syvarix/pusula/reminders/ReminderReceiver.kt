package com.syvarix.pusula.reminders

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvarix.pusula.PusulaApplication
import kotlinx.coroutines.launch

/** The target of the habit and decision alarms; the work runs off the main thread. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as PusulaApplication
        val pending = goAsync()
        app.scope.launch {
            try {
                when (intent.action) {
                    "com.syvarix.pusula.REMIND" -> intent.getStringExtra("opportunity_id")?.let { ReminderScheduler.notify(context, it) }
                    DecisionNotifications.ACTION -> intent.getStringExtra("decision_id")?.let { DecisionNotifications.post(context, it) }
                    // ‘Şimdi değil’ closes the decision's notification.
                    DecisionNotifications.LATER -> intent.getStringExtra("decision_id")?.let {
                        context.getSystemService(NotificationManager::class.java).cancel(DecisionNotifications.notificationId(it))
                    }
                }
            } finally {
                pending.finish()
            }
        }
    }
}
