/*
 * Holds one timeline entry: a time, a key, and optionally a source key, prompt, activity or gap.
 */
package com.syvarix.pusula.worklog

import com.syvarix.pusula.domain.WorkActivity
import com.syvarix.pusula.domain.WorkGap
import com.syvarix.pusula.domain.WorkPrompt

internal data class Timeline(
    val at: Long,
    val key: String,
    val sourceKey: String? = null,
    val prompt: WorkPrompt? = null,
    val activity: WorkActivity? = null,
    val gap: WorkGap? = null,
)
