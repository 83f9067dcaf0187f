/*
 * Suspending wrapper that clears the store by delegating to its clear.
 */
package com.syvarix.pusula.worklog

internal suspend fun clearWork(
    store: WorklogStore
) = store.clear()
