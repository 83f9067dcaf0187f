/*
 * Calls the store's mapProject for the key with a null project.
 */
package com.syvarix.pusula.worklog

internal suspend fun mapProjectWork(
    store: WorklogStore,
    key: String
) {
    store.mapProject(key, null)
}
