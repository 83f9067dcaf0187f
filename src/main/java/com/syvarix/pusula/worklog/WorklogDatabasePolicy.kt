package com.syvarix.pusula.worklog

import androidx.sqlite.db.SupportSQLiteDatabase

internal object WorklogDatabasePolicy {
    /**
     * Opening fails unless SQLite reports secure_delete as on (1).
     */
    fun onOpen(db: SupportSQLiteDatabase) {
        db.query("PRAGMA secure_delete=ON").use {
            check(it.moveToFirst() && it.getInt(0) == 1) { "Çalışma arşivi güvenli silme ayarı etkinleştirilemedi." }
        }
    }
}
