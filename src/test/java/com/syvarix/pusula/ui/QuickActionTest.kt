/*
 * Checks that a launcher quick action records a bad-habit occurrence only when its intent went
 * through ShortcutAuthorization.attach. With a profile and a "smoke" habit seeded a day back, it
 * launches MainActivity twice. The first launch carries just the "pusula_quick_action" extra
 * "bad:smoke" and must record nothing. The second uses the attached intent and must record exactly
 * one.
 */
package com.syvarix.pusula.ui

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.domain.BadHabitVersion
import com.syvarix.pusula.domain.EventKind
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.Profile
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class QuickActionTest {
    private val app = ApplicationProvider.getApplicationContext<PusulaApplication>()

    /**
     * Gives the app time to act: thirty rounds of running 200 ms of main-looper time plus a 50 ms
     * real sleep. It then counts BAD_OCCURRENCE events in one repository snapshot.
     */
    private fun occurrences(): Int {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        return runBlocking { app.repository.snapshot() }.events.count { it.kind == EventKind.BAD_OCCURRENCE }
    }

    @Test
    fun aLauncherShortcutRecordsWhatItsIdSaysOnlyWithItsCapability() {
        // 86_400_000 ms is one day. That point is used as the tracking start and as the habit's
        // and its version's creation time.
        val dayAgo = System.currentTimeMillis() - 86_400_000L
        runBlocking {
            app.repository.dispatch(UiCommand.SaveProfile(Profile("me", "Deniz", trackingStartedAt = dayAgo)))
            app.repository.dispatch(UiCommand.SaveBadHabit(Habit("smoke", "Sigara", HabitKind.BAD, createdAt = dayAgo), BadHabitVersion("b", "smoke", dayAgo), null, false))
        }
        val forged = Intent(app, MainActivity::class.java).putExtra("pusula_quick_action", "bad:smoke")
        // The scenario is closed by use before the next launch, and its zero count is checked
        // before the authorized intent is tried.
        ActivityScenario.launch<MainActivity>(forged).use { assertEquals(0, occurrences()) }
        val shortcut = ShortcutAuthorization.attach(app, Intent(app, MainActivity::class.java).putExtra("pusula_quick_action", "bad:smoke"))
        ActivityScenario.launch<MainActivity>(shortcut).use { assertEquals(1, occurrences()) }
    }
}
