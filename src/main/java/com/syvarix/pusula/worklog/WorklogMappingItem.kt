/*
 * Renders a text button that resets the shared mapping state and then calls mapProjectWork for the
 * key through runWorklogAction.
 */
package com.syvarix.pusula.worklog

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WorklogMappingItem(
    scope: CoroutineScope, store: WorklogStore, key: String,
    mapping: MutableState<String?>, busy: MutableState<Boolean>, error: MutableState<String?>
) {
    // The click lambda is remembered per scope, store and key, so it is rebuilt only when one of
    // those changes.
    TextButton(remember(scope, store, key) {
        {
            mapping.value = null
            runWorklogAction(scope, busy, error) { mapProjectWork(store, key) }
        }
    }, content = removeMappingLabel)
}
