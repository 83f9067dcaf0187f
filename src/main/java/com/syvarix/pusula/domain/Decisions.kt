/*
 * Turns checked drafts into revisioned decision entries, and against the state tells whether a
 * save closes a decision for the first time and which open decision is due.
 */
package com.syvarix.pusula.domain

object Decisions {
    /**
     * DECIDED and DROPPED count as closed; every other status is open.
     */
    fun resolved(status: DecisionStatus) =
        status == DecisionStatus.DECIDED || status == DecisionStatus.DROPPED

    fun save(state: PusulaState, draft: DecisionDraft, now: Long, entryId: String): DecisionEntry {
        require(draft.decisionId.matches(Regex("[A-Za-z0-9_-]{1,128}"))) { "Karar kimliği geçersiz." }
        val previous = state.decisions.firstOrNull { it.decisionId == draft.decisionId }
        // A new decision must expect revision 0 and an existing one its current revision; the
        // entry gets expected+1, so a repeated save fails.
        require((previous?.revision ?: 0) == draft.expectedRevision) { "Bu karar değişti veya zaten kaydedildi. Listeyi yeniden aç." }
        require(draft.title.isNotBlank() && draft.title.trim().length <= 200) { "Kararı 1–200 karakterle yaz." }
        require(draft.note.length <= 2_000 && draft.outcome.length <= 2_000) { "Not ve sonuç en fazla 2000 karakter olabilir." }
        require(draft.status != DecisionStatus.WAITING || draft.note.isNotBlank()) { "Neyi beklediğini yaz." }
        require(draft.status != DecisionStatus.DECIDED || draft.outcome.isNotBlank()) { "Ne seçtiğini yaz." }
        // Review time must be later than now, and closed statuses may not carry one.
        require(draft.reviewAt == null || draft.reviewAt > now) { "Tekrar bakmak için gelecekte bir zaman seç." }
        require(!resolved(draft.status) || draft.reviewAt == null) { "Kapanan karar için hatırlatma seçme." }
        // createdAt is kept from the previous revision, or is now for a new decision.
        return DecisionEntry(
            entryId, draft.decisionId, draft.expectedRevision + 1,
            draft.title.trim(), draft.status, draft.note.trim(), draft.outcome.trim(),
            draft.reviewAt, previous?.createdAt ?: now, now
        )
    }

    /**
     * Run before the entry enters decisionEntries, otherwise the entry matches itself and the
     * result is false.
     */
    fun shouldCelebrate(state: PusulaState, entry: DecisionEntry) =
        resolved(entry.status) && state.decisionEntries.none {
            it.decisionId == entry.decisionId && resolved(it.status)
        }

    /**
     * Matches by entry id and returns it only while open with a review time at or before now;
     * otherwise null.
     */
    fun due(state: PusulaState, entryId: String, now: Long) =
        state.decisions.firstOrNull {
            it.id == entryId && !resolved(it.status) && it.reviewAt != null && it.reviewAt <= now
        }
}
