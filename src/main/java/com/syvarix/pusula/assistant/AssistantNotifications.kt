package com.syvarix.pusula.assistant

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.R

object AssistantNotifications {
  const val HEIGHT_DP = 420
  private const val NOTIFICATION = 610
  private const val CHANNEL = "day_assistant_conversation"
  private const val CONVERSATION = "pusula-day-conversation"

  fun cancel(context: Context) { NotificationManagerCompat.from(context).cancel(NOTIFICATION) }

  fun settings(context: Context, bubbles: Boolean = true) {
    val action = if (bubbles && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS else Settings.ACTION_APP_NOTIFICATION_SETTINGS
    val intent = Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { context.startActivity(intent) } catch (_: ActivityNotFoundException) {
      context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }

  fun settled(context: Context) {
    val waiting = context.getSystemService(NotificationManager::class.java).activeNotifications.any { it.id == NOTIFICATION }
    if (waiting) show(context, "Yanıtın kaydedildi", "Günüm baloncuğunu açabilirsin.", "", true)
  }

  fun show(context: Context, title: String, text: String, id: String, silent: Boolean = false) {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled() || Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Günüm · soru baloncukları", NotificationManager.IMPORTANCE_HIGH))

    val content = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
      .putExtra(AssistantManager.EXTRA, id.ifBlank { "journal" })
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    val contentIntent = PendingIntent.getActivity(context, NOTIFICATION, content,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val icon = IconCompat.createWithResource(context, R.drawable.ic_pusula)
    val assistant = Person.Builder().setName("Pusula").setKey(CONVERSATION).setBot(true).setIcon(icon).build()
    val builder = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_pusula).setContentTitle(title).setContentText(text)
      .setContentIntent(contentIntent).setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_SECRET).setAutoCancel(false)
      .setOnlyAlertOnce(silent).setSilent(silent)
    if (Build.VERSION.SDK_INT >= 30) {
      val shortcut = ShortcutInfoCompat.Builder(context, CONVERSATION)
        .setShortLabel("Pusula · Günüm").setLongLived(true).setPerson(assistant)
        .setIcon(icon).setIntent(content).setLocusId(LocusIdCompat(CONVERSATION))
        .setCategories(setOf(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION)).build()
      if (ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcut))) {
        val bubbleIntent = Intent(context, AssistantBubbleActivity::class.java).setAction(Intent.ACTION_VIEW)
        val bubble = PendingIntent.getActivity(context, NOTIFICATION + 1, bubbleIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setShortcutId(CONVERSATION).setLocusId(LocusIdCompat(CONVERSATION))
          .setStyle(NotificationCompat.MessagingStyle(Person.Builder().setName("Sen").build())
            .setConversationTitle("Pusula · Günüm")
            .addMessage("$title. $text", System.currentTimeMillis(), assistant))
          .setBubbleMetadata(NotificationCompat.BubbleMetadata.Builder(bubble, icon)
            .setDesiredHeight(HEIGHT_DP).setAutoExpandBubble(!silent).build())
      }
    }
    try { NotificationManagerCompat.from(context).notify(NOTIFICATION, builder.build()) } catch (_: SecurityException) {}
  }
}
