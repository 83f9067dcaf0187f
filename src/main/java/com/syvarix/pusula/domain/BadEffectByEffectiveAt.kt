/*
 * Orders relation rule versions by effectiveAt, earliest first; versions taking effect at the same
 * moment compare as 0.
 */
package com.syvarix.pusula.domain

import kotlin.comparisons.compareValues

private class BadEffectByEffectiveAt : Comparator<RelationRuleVersion> {
    override fun compare(
        first: RelationRuleVersion,
        second: RelationRuleVersion,
    ): Int = compareValues(first.effectiveAt, second.effectiveAt)
}
