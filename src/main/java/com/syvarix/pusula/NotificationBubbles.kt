/*
 * Turns an ordinary notification builder into a conversation notification that can show as a
 * bubble. It first publishes a long-lived dynamic conversation shortcut for the conversation. It
 * then ties the notification to that shortcut through the shortcut id and locus id, adds a
 * messaging style with the app's bot person as sender, and attaches bubble metadata that opens
 * either the question inbox or the bubble activity. Below Android R, or when the shortcut cannot
 * be published, the caller's builder comes back unchanged.
 */
package com.syvarix.pusula

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.syvarix.pusula.questions.QuestionInboxActivity

object NotificationBubbles {

    fun decorate(
        context: Context,
        builder: NotificationCompat.Builder,
        conversation: String,
        title: String,
        text: String,
        open: Intent,
        office: Boolean = false,
    ): NotificationCompat.Builder {
        // Below API 30 no shortcut or bubble data is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return builder
        // For conversation "42" this gives "pusula_42". The same id serves as person key, locus id
        // and pending-intent request code, so repeated calls for one conversation update a single
        // shortcut.
        val shortcutId = "pusula_$conversation"
        val icon = IconCompat.createWithResource(context, R.drawable.ic_pusula)
        val person = Person.Builder().setName("Pusula").setKey(shortcutId).setBot(true).setIcon(icon).build()
        // Copies the caller's intent so it is not mutated. Shortcut intents must carry an action,
        // so ACTION_VIEW is the fallback when `open` has none.
        val shortcutIntent = Intent(open).setAction(open.action ?: Intent.ACTION_VIEW)
        val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
            .setShortLabel(title.take(35)).setLongLived(true).setPerson(person).setIcon(icon)
            .setIntent(shortcutIntent).setLocusId(LocusIdCompat(shortcutId))
            .setCategories(setOf("android.shortcut.conversation")).build()
        // A false result, such as under rate limiting, and any thrown exception are both treated
        // as "not published".
        val shared = runCatching {
            ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcut))
        }.getOrDefault(false)
        // Android only bubbles a notification backed by a valid long-lived shortcut, so the plain
        // builder is returned.
        if (!shared) return builder
        val bubbleTarget = Intent(shortcutIntent).setClass(
            context,
            if (office) QuestionInboxActivity::class.java else NotificationBubbleActivity::class.java,
        )
        // The request code from the shortcut id keeps one pending intent per conversation.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same conversation.
        val bubble = PendingIntent.getActivity(
            context,
            shortcutId.hashCode(),
            bubbleTarget,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The user is "Sen" and the single message comes from the bot person, stamped with the
        // current time.
        return builder
            .setShortcutId(shortcutId)
            .setLocusId(LocusIdCompat(shortcutId))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setStyle(
                NotificationCompat.MessagingStyle(Person.Builder().setName("Sen").build())
                    .setConversationTitle(title)
                    .addMessage(text, System.currentTimeMillis(), person),
            )
            .setBubbleMetadata(
                NotificationCompat.BubbleMetadata.Builder(bubble, icon)
                    .setDesiredHeight(520).setAutoExpandBubble(true).build(),
            )
    }
}
