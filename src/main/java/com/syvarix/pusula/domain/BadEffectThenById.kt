/*
 * Wraps a relation rule version comparator and breaks its ties by id, so versions equal under the
 * wrapped order still get one fixed order.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class BadEffectThenById(
    private val previous: Comparator<RelationRuleVersion>,
) : Comparator<RelationRuleVersion> {
    override fun compare(
        first: RelationRuleVersion,
        second: RelationRuleVersion,
    ): Int {
        val previousCompare = previous.compare(first, second)
        // Any nonzero result from the wrapped order wins, and id decides only on a tie.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(first.id, second.id)
        }
    }
}
