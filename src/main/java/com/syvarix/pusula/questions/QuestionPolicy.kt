package com.syvarix.pusula.questions

import java.time.Instant
import java.time.ZoneId

object QuestionPolicy {
    /** A reply or message is 1–2000 characters and not only spaces, as the server keeps it. */
    fun validReply(text: String): Boolean = text.isNotBlank() && text.length <= 2_000

    /**
     * A question is notified only when notifications are wanted and allowed, it has not expired,
     * and the phone's local time lies outside the quiet hours [quietStart, quietEnd), given in
     * minutes of the day; a range past midnight (22:00–08:00) wraps, and equal ends mean none.
     */
    fun canNotify(notify: Boolean, permitted: Boolean, now: Long, expiresAt: Long, quietStart: Int, quietEnd: Int): Boolean {
        if (!notify || !permitted || expiresAt <= now) return false
        val time = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        val minute = time.hour * 60 + time.minute
        val quiet = if (quietStart <= quietEnd) minute in quietStart until quietEnd else minute >= quietStart || minute < quietEnd
        return !quiet
    }
}
