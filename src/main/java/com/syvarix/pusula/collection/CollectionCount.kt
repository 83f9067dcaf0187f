package com.syvarix.pusula.collection

/** Per-kind row counts, for the section's "what is held" summary. */
data class CollectionCount(
    val kind: String,
    val count: Int
)
