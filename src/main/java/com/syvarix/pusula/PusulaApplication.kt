/*
 * Owns the process-wide coroutine scope and the lazily built managers, and wires diagnostics into
 * startup. onCreate installs a crash handler that records the crash before passing it on, then
 * logs the process start. It checks earlier exits in the background and counts started activities
 * to log foreground and background transitions. It finishes by forcing creation of the repository
 * and collection manager and initialising background tasks and cooperative reminders. Every
 * manager given the scope shares it, and with a SupervisorJob one failing child coroutine does not
 * cancel the others.
 */
package com.syvarix.pusula

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Process
import androidx.work.Configuration

import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.collection.CollectionManager
import com.syvarix.pusula.cooperative.CooperativeReminders
import com.syvarix.pusula.cooperative.CooperativeStore
import com.syvarix.pusula.data.BackgroundTasks
import com.syvarix.pusula.data.DiagnosticCategory
import com.syvarix.pusula.data.DiagnosticOutcome
import com.syvarix.pusula.data.LayeredLogPolicy
import com.syvarix.pusula.data.LogOperation
import com.syvarix.pusula.data.PrivateDiagnostics
import com.syvarix.pusula.data.PusulaRepository
import com.syvarix.pusula.transfer.LocalTransfer
import com.syvarix.pusula.updates.UpdateManager
import com.syvarix.pusula.worklog.WorklogStore

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PusulaApplication : Application(), Configuration.Provider {
    internal val diagnostics by lazy { PrivateDiagnostics(this) }
    /**
     * Nothing here cancels this scope, so it lives as long as the process.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each lazy manager is built on first access, synchronised by default, so concurrent first
     * reads share one instance.
     */
    val updates by lazy {
        UpdateManager(this, scope)
    }

    val repository by lazy {
        PusulaRepository(this, scope)
    }
    val collection by lazy { CollectionManager(this, scope) }

    val assistant by lazy { AssistantManager(this) }

    val cooperative by lazy { CooperativeStore(this) }

    val worklog by lazy { WorklogStore(this) }


    val transfer by lazy { LocalTransfer(this) }

    /** WorkManager starts on demand from this configuration, as no manifest merger adds its initializer. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The earlier handler is kept so crashes still reach it after this one records them.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // This sits inside try, so the crash is still passed on in finally even if
                // recording throws.
                diagnostics.record(
                    DiagnosticCategory.APP,
                    DiagnosticOutcome.CRASH,
                    error,
                    operation = LogOperation.UNCAUGHT,
                )
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, LayeredLogPolicy.platformFailure(error))
                } else {
                    // With no earlier handler the process ends itself, and exitProcess follows as
                    // a second step.
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
        }
        diagnostics.record(
            DiagnosticCategory.APP,
            DiagnosticOutcome.OPEN,
            operation = LogOperation.PROCESS_START,
        )
        // Runs on the IO dispatcher, so reading previous exits does not delay startup.
        scope.launch { diagnostics.previousExits(this@PusulaApplication) }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Lifecycle callbacks run on the main thread, so a plain Int suffices. For example, A
            // starts (0→1, FOREGROUND logged), B starts (1→2), A stops (2→1), and B stops (1→0,
            // BACKGROUND logged).
            private var visible = 0
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                // Post-increment compares the old value, so only the first visible activity logs.
                if (visible++ == 0) {
                    diagnostics.record(
                        DiagnosticCategory.APP,
                        DiagnosticOutcome.OPEN,
                        operation = LogOperation.FOREGROUND,
                    )
                }
            }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                if (--visible == 0) {
                    diagnostics.record(
                        DiagnosticCategory.APP,
                        DiagnosticOutcome.SUCCESS,
                        operation = LogOperation.BACKGROUND,
                    )
                    // Buffered diagnostics are flushed once the last activity stops.
                    scope.launch { diagnostics.flush() }
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // Bare references force the lazy repository and collection manager to be created at
        // startup.
        repository
        BackgroundTasks.initialize(this)
        CooperativeReminders.initialize(this)
        collection
    }
}
