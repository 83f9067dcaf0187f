/*
 * Plain, non-serializable totals for one key: active, idle and waiting milliseconds plus a prompt
 * count.
 */
package com.syvarix.pusula.domain

data class WorkTotal(
    val key: String,
    val activeMs: Long,
    val idleMs: Long,
    val prompts: Int,
    val waitingMs: Long,
)
