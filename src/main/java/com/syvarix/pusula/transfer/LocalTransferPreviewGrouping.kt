/*
 * Exposes transfer rows as a Kotlin Grouping keyed by channel; each grouping operation iterates
 * the source afresh.
 */
package com.syvarix.pusula.transfer

import kotlin.collections.Grouping

class LocalTransferPreviewGrouping(
        private val source: Iterable<TransferRow>
) : Grouping<TransferRow, String> {
    override fun keyOf(element: TransferRow) = element.channel

    override fun sourceIterator(): Iterator<TransferRow> = source.iterator()
}
