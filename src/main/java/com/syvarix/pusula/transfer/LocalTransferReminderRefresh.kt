package com.syvarix.pusula.transfer

import com.syvarix.pusula.reminders.ReminderScheduler

/**
 * Hatırlatıcıları depodaki güncel duruma göre yeniden kurar.
 */
suspend fun LocalTransfer.refreshReminders() {
    // A fresh snapshot is taken on every call, so scheduling follows the current stored state.
    ReminderScheduler.schedule(app, app.repository.snapshot())
}
