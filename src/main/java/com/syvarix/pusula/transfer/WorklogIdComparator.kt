/*
 * Orders worklog rows ascending by id, using the ids' natural ordering through compareValues.
 */
package com.syvarix.pusula.transfer

import com.syvarix.pusula.worklog.WorklogRow
import kotlin.comparisons.compareValues

class WorklogIdComparator : Comparator<WorklogRow> {
    override fun compare(a: WorklogRow, b: WorklogRow): Int =
            compareValues(a.id, b.id)
}
