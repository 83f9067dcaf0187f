/*
 * Holds one source-to-record binding for CoreLogIndex.bindAll to apply.
 */
package com.syvarix.pusula.data

data class CoreLogBinding(
    val kind: LogEntityKind,
    val sourceId: String,
    val recordId: String,
    val localOrder: Long,
)
