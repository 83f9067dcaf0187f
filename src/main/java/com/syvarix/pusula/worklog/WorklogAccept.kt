/*
 * Suspending wrapper that hands the work data to the store's accept.
 */
package com.syvarix.pusula.worklog

import com.syvarix.pusula.domain.WorkData

internal suspend fun acceptWork(
    store: WorklogStore,
    data: WorkData
) = store.accept(data)
