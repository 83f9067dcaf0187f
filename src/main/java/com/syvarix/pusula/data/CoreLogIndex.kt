/*
 * Keeps a serializable table that gives each kind and sourceId pair a stable sequence number. An
 * unseen source gets nextNumber, and nextNumber then goes up by one. A binding whose localOrder is
 * lower than the stored one is ignored; an equal or higher order replaces recordId and localOrder
 * but keeps the number. The index is immutable, so callers must keep the index that each call
 * returns.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
data class CoreLogIndex(
    val nextNumber: Long = 1L,
    val entries: List<CoreLogReference> = emptyList(),
) {
    fun bind(
        kind: LogEntityKind,
        sourceId: String,
        recordId: String,
        localOrder: Long = 0L,
    ): Pair<CoreLogIndex, CoreLogReference> {
        val existing = entries.firstOrNull { it.kind == kind && it.sourceId == sourceId }
        // A newer binding for the same source wins; keep it untouched.
        if (existing != null && existing.localOrder > localOrder) return this to existing
        val reference = CoreLogReference(
            kind = kind,
            number = existing?.number ?: nextNumber,
            sourceId = sourceId,
            recordId = recordId,
            localOrder = localOrder,
        )
        var nextNumber = nextNumber
        // addExact throws ArithmeticException on overflow instead of wrapping around and handing
        // out numbers that are already in use.
        if (existing == null) nextNumber = Math.addExact(nextNumber, 1L)
        val replacement = if (existing == null) {
            entries + reference
        } else {
            // Example: a stored entry has number 3, localOrder 5. bind(kind, sourceId, "r2", 7)
            // gives number 3 with recordId r2, and nextNumber stays the same.
            entries.map { if (it.number == existing.number) reference else it }
        }
        return copy(nextNumber = nextNumber, entries = replacement) to reference
    }

    fun bindAll(bindings: List<CoreLogBinding>): CoreLogIndex {
        val bySource = entries.associateBy { it.kind to it.sourceId }.toMutableMap()
        var next = nextNumber
        bindings.forEach { binding ->
            val existing = bySource[binding.kind to binding.sourceId]
            // This skips only the current binding. A later binding in the same list is compared
            // against whatever is stored by then.
            if (existing != null && existing.localOrder > binding.localOrder) return@forEach
            bySource[binding.kind to binding.sourceId] = CoreLogReference(
                kind = binding.kind,
                number = existing?.number ?: next,
                sourceId = binding.sourceId,
                recordId = binding.recordId,
                localOrder = binding.localOrder,
            )
            if (existing == null) next = Math.addExact(next, 1L)
        }
        // toMutableMap keeps insertion order, so existing entries stay in their original order and
        // new sources are added at the end.
        return CoreLogIndex(nextNumber = next, entries = bySource.values.toList())
    }
}
