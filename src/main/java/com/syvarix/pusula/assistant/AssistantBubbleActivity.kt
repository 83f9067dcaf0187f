/*
 * Shows the assistant's current question in a full-screen themed surface, reading live assistant
 * state from the application and asking it to refresh once on open. The remembered undo, other,
 * custom, busy and error values live in this composition. They are passed, with a coroutine scope
 * and the profile time zone, to AssistantBubbleActivityContent, and the function it returns is
 * invoked to draw the content.
 */
package com.syvarix.pusula.assistant

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.ui.PusulaTheme
import java.time.ZoneId

/** The day assistant's bubble: the current question, answered without opening the app. */
class AssistantBubbleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as PusulaApplication
        setContent {
            PusulaTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Collected only while the activity is at least started, so the bubble stops
                    // reading assistant state in the background.
                    val ui = application.assistant.ui.collectAsStateWithLifecycle()
                    val scope = rememberCoroutineScope()
                    // remember keeps these values across recompositions but not across activity
                    // recreation, so a rotation resets them.
                    val undo = remember { mutableStateOf<String?>(null) }
                    val other = remember { mutableStateOf(false) }
                    val custom = remember { mutableStateOf("") }
                    val busy = remember { mutableStateOf(false) }
                    val error = remember { mutableStateOf<String?>(null) }
                    // Keyed on Unit, so it runs once each time this composition starts, which is
                    // once per activity creation.
                    LaunchedEffect(Unit) { application.assistant.refresh() }
                    // A question whose status is not "pending" is passed as null. ZoneId.of throws
                    // if the profile time zone is not a valid zone ID.
                    AssistantBubbleActivityContent(
                        ui.value.question?.takeIf { it.status == "pending" }, scope, application, undo, other, custom,
                        ZoneId.of(application.repository.state.value.profile.timeZone), busy, error, ui, this@AssistantBubbleActivity,
                    )()
                }
            }
        }
    }
}
