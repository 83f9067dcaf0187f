/*
 * Orders behavior events by occurredAt, earliest first; equal timestamps return 0, so this order
 * alone breaks no ties.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class ActiveEventsByOccurredAt : Comparator<BehaviorEvent> {
    override fun compare(first: BehaviorEvent, second: BehaviorEvent): Int {
        return compareValues(first.occurredAt, second.occurredAt)
    }
}
