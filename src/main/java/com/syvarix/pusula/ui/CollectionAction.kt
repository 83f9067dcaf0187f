/*
 * Sealed action set, so an exhaustive when handles five cases: start or stop a given collection
 * source, export, clear and refresh.
 */
package com.syvarix.pusula.ui

import com.syvarix.pusula.collection.CollectionSource

sealed interface CollectionAction {
    data class Start(val source: CollectionSource) : CollectionAction
    data class Stop(val source: CollectionSource) : CollectionAction
    data object Export : CollectionAction
    data object Clear : CollectionAction
    data object Refresh : CollectionAction
}
