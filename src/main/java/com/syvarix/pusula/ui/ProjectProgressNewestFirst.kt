package com.syvarix.pusula.ui

import com.syvarix.pusula.domain.ProjectProgress

import java.util.Comparator

class ProjectProgressNewestFirst : Comparator<ProjectProgress> {
    /**
     * Swapped arguments put the newest first; a null time, or null item, sorts last.
     */
    override fun compare(
        a: com.syvarix.pusula.domain.ProjectProgress?,
        b: com.syvarix.pusula.domain.ProjectProgress?
    ) = compareValues(b?.occurredAt, a?.occurredAt)
}
