package com.syvarix.pusula.cooperative

import com.syvarix.pusula.domain.CooperativeSnapshot

/**
 * Exports an edited snapshot only after explicit approval and only while the draft's
 * revision is still current; the marked snapshot is persisted before it is handed off.
 */
object CooperativeTransfer {
    suspend fun export(
        draft: CooperativeSnapshot,
        edited: String,
        approved: Boolean,
        currentRevision: Long,
        now: Long,
        persist: suspend (CooperativeSnapshot) -> Unit,
        handoff: (String) -> Unit,
    ) {
        // A missing approval or bad text throws IllegalArgumentException; a stale revision throws
        // IllegalStateException instead.
        require(approved) { "Paylaşım için bu içeriğe açık onay gerekli." }
        // The length limit is inclusive: 6,000 characters pass, 6,001 fail.
        require(edited.isNotBlank() && edited.length <= 6_000)
        check(draft.revision == currentRevision) { "Proje değişti; yeni durum paketini önizle." }
        val marked = draft.copy(
            consentAt = now,
            state = "ELLE AKTARIM BAŞLATILDI",
            content = edited,
        )
        // Persisting first means a failing persist stops the handoff.
        persist(marked)
        handoff(marked.content)
    }
}
