/*
 * Sorts progress newest first by swapping arguments, so null entries and null timestamps sort
 * last.
 */
package com.syvarix.pusula.ui

import com.syvarix.pusula.domain.ProjectProgress

class ProjectProgressNewestFirst : Comparator<ProjectProgress> {
    override fun compare(
        a: ProjectProgress?,
        b: ProjectProgress?
    ) = compareValues(b?.occurredAt, a?.occurredAt)
}
