package com.syvarix.pusula.domain

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Karar basina TEK hatirlatici ve haftalik kesif dinamigi.
 *
 * Sade, deterministik cekirdek (cihaz I/O'suz):
 *  - Kapanmamis ve inceleme zamani atanmis bir karar hatirlatilir.
 *  - Her karar en fazla BIR kez (teslim takibi ayri tutulur, tekrar yok).
 *  - Kesif en erken son kesiften 7 gun sonra yapilir.
 */
object DecisionReminderPolicy {

    /** Kapanmamis, inceleme zamani atanmis ve henuz teslim edilmemis kararlar. */
    fun pending(state: PusulaState, delivered: Set<String>): List<DecisionEntry> =
        state.decisions.filter { d ->
            !Decisions.resolved(d.status) &&
                d.reviewAt != null &&
                d.id !in delivered
        }

    /**
     * Bir sonraki kesif gorevinin epoch-ms'i.
     * Aday: (son kesiften bu yana 7 gun sonrasi) ile (bugun) buyugu; saat 19:00
     * yerel; gecmise dusurse yarina kaydirilir.
     */
    fun nextDiscoveryAt(now: Long, last: Long, timeZone: String): Long {
        // ZoneId.of throws for an unknown zone id, so callers must pass a valid one.
        val zone = ZoneId.of(timeZone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val earliest = if (last > 0) {
            // Cooldown counts local calendar days, not 168 hours: a discovery late on day 1 allows
            // day 8.
            val postCooldown = Instant.ofEpochMilli(last).atZone(zone).toLocalDate().plusDays(7)
            maxOf(today, postCooldown)
        } else {
            today
        }
        var next = earliest.atTime(19, 0).atZone(zone)
        // If 19:00 today is already reached, say at 20:15, the slot moves to tomorrow.
        if (next.toInstant().toEpochMilli() <= now) next = next.plusDays(1)
        return next.toInstant().toEpochMilli()
    }

    /**
     * Kesif suresi doldu mu? Ilk kez (son = 0) hemen; sonrasinda son kesiften
     * bu yana en az 7 takvim gunu (gun duzeyinde, yerel saat diliminde).
     */
    fun discoveryDue(now: Long, last: Long, timeZone: String): Boolean {
        // A zero or negative last means none has run yet, so one is due at once.
        if (last <= 0L) return true
        val zone = ZoneId.of(timeZone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val lastDay = Instant.ofEpochMilli(last).atZone(zone).toLocalDate()
        // When the last one was on day 1, this is due from local midnight of day 8.
        return !today.isBefore(lastDay.plusDays(7))
    }
}
