/*
 * Covers decision saving: revision counting against stale drafts, the validation message each bad
 * draft gets, when a pending review becomes due, and when resolving a decision earns a
 * celebration. Every save runs against an explicit state and a fixed clock.
 */
package com.syvarix.pusula.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DecisionsTest {
    private val now = 1_000_000L

    /**
     * Saves the draft with the event id "e2" and returns the message of the
     * IllegalArgumentException that the save must throw.
     */
    private fun failure(state: PusulaState, draft: DecisionDraft) =
        assertThrows(IllegalArgumentException::class.java) { Decisions.save(state, draft, now, "e2") }.message

    @Test
    fun revisionsAdvanceAndStaleSavesFail() {
        // A new decision starts at revision 1 with its title trimmed.
        val first = Decisions.save(PusulaState(), DecisionDraft("d1", title = " Taşın "), now, "e1")
        assertEquals(1, first.revision)
        assertEquals("Taşın", first.title)
        val state = PusulaState(decisionEntries = listOf(first))
        // The draft's second argument names the revision it was read at. Because 1 matches the
        // stored entry, the save yields revision 2 and keeps the original creation time.
        val second = Decisions.save(state, DecisionDraft("d1", 1, "Taşın", DecisionStatus.DECIDED, outcome = "Evet"), now + 5, "e2")
        assertEquals(2, second.revision)
        assertEquals(now, second.createdAt)
        // A draft read at revision 0, against a stored revision of 1, is refused as stale.
        assertEquals("Bu karar değişti veya zaten kaydedildi. Listeyi yeniden aç.", failure(state, DecisionDraft("d1", 0, "Taşın")))
    }

    @Test
    fun draftRulesGiveTheirOwnMessages() {
        val state = PusulaState()
        assertEquals("Karar kimliği geçersiz.", failure(state, DecisionDraft("a b", title = "x")))
        assertEquals("Kararı 1–200 karakterle yaz.", failure(state, DecisionDraft("d", title = " ")))
        assertEquals("Neyi beklediğini yaz.", failure(state, DecisionDraft("d", title = "x", status = DecisionStatus.WAITING)))
        assertEquals("Ne seçtiğini yaz.", failure(state, DecisionDraft("d", title = "x", status = DecisionStatus.DECIDED)))
        // A review time equal to now is refused, so it must lie strictly in the future. A dropped
        // decision may not take a review time at all.
        assertEquals("Tekrar bakmak için gelecekte bir zaman seç.", failure(state, DecisionDraft("d", title = "x", reviewAt = now)))
        assertEquals("Kapanan karar için hatırlatma seçme.", failure(state, DecisionDraft("d", title = "x", status = DecisionStatus.DROPPED, reviewAt = now + 1)))
    }

    @Test
    fun celebrationOnlyForTheFirstResolutionAndDueAtReviewTime() {
        val pending = Decisions.save(PusulaState(), DecisionDraft("d1", title = "x", reviewAt = now + 10), now, "e1")
        val state = PusulaState(decisionEntries = listOf(pending))
        // A decision becomes due only once the clock reaches reviewAt; one millisecond early, the
        // result is null.
        assertEquals(null, Decisions.due(state, "e1", now + 9))
        assertEquals(pending, Decisions.due(state, "e1", now + 10))
        val decided = Decisions.save(state, DecisionDraft("d1", 1, "x", DecisionStatus.DECIDED, outcome = "y"), now, "e2")
        // A celebration happens only while the stored state holds no decided version. Once a
        // decided version is stored, the same resolution is not celebrated again.
        assertTrue(Decisions.shouldCelebrate(state, decided))
        assertFalse(Decisions.shouldCelebrate(state.copy(decisionEntries = listOf(pending, decided)), decided))
    }
}
