/*
 * Adds an id tie-break to any behavior event comparator: the wrapped order decides first, and id
 * only settles its ties.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class ActiveEventsThenById(
    private val previous: Comparator<BehaviorEvent>,
) : Comparator<BehaviorEvent> {
    override fun compare(first: BehaviorEvent, second: BehaviorEvent): Int {
        val previousCompare = previous.compare(first, second)
        // Id is read only when the wrapped order returns 0.
        return if (previousCompare != 0) previousCompare else compareValues(first.id, second.id)
    }
}
