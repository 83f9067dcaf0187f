/*
 * Hosts the app's one Compose screen and links it to Android permission, settings, service and
 * installer screens. Launch extras set three destination states that the UI clears once handled.
 * Once the repository reports it has loaded, the activity renders the app. UI commands go to the
 * repository on the application scope, while update and collection actions go to managers held by
 * the application. Each resume refreshes permissions, restarts location, collects samples and
 * reschedules reminders in that order. The update manager's download signal and the permission
 * launchers feed back into the same install and collection paths.
 */
package com.syvarix.pusula

import android.Manifest
import android.app.AlarmManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syvarix.pusula.assistant.AssistantManager
import com.syvarix.pusula.collection.CollectionManager
import com.syvarix.pusula.collection.CollectionSource
import com.syvarix.pusula.collection.HealthCollector
import com.syvarix.pusula.collection.LocationCollectionService
import com.syvarix.pusula.data.DiagnosticCollector
import com.syvarix.pusula.data.DiagnosticOutcome
import com.syvarix.pusula.data.LogOperation
import com.syvarix.pusula.data.PusulaRepository
import com.syvarix.pusula.reminders.ReminderScheduler
import com.syvarix.pusula.transfer.LocalTransferActivity
import com.syvarix.pusula.ui.CollectionAction
import com.syvarix.pusula.ui.PusulaApp
import com.syvarix.pusula.ui.PusulaController
import com.syvarix.pusula.ui.PusulaTheme
import com.syvarix.pusula.ui.ShortcutAuthorization
import com.syvarix.pusula.ui.UiCommand
import com.syvarix.pusula.ui.projectionClock
import com.syvarix.pusula.updates.UpdateManager
import com.syvarix.pusula.updates.UpdateStage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

open class MainActivity : ComponentActivity() {
    /**
     * These getters re-read the managers from the application on every access, so the activity
     * keeps no reference of its own; the cast fails at runtime if the application is not a
     * PusulaApplication.
     */
    private val updates: UpdateManager
        get() = (application as PusulaApplication).updates
    private val repository: PusulaRepository
        get() = (application as PusulaApplication).repository
    private val collection: CollectionManager
        get() = (application as PusulaApplication).collection
    /**
     * These are Compose state, so setting them recomposes the screen. onCreate and onNewIntent
     * fill them from the intent, giving null when the extra is missing, and the handled callbacks
     * passed to PusulaApp reset them.
     */
    private var decisionDestination by mutableStateOf<String?>(null)
    private var quickDestination by mutableStateOf<String?>(null)
    private var assistantDestination by mutableStateOf<String?>(null)

    /**
     * Runs on return from the unknown-sources settings screen and checks the permission again
     * rather than trusting a result code. When allowed, the install is retried at once; otherwise
     * the user must tap install again.
     */
    private val installPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { if (packageManager.canRequestPackageInstalls()) installUpdate() else updates.installError("Kurulum izni verilmedi. Güncellemeyi kur düğmesiyle yeniden deneyebilirsin.") }

    /**
     * The granted map is ignored and collection.locationAllowed() decides; refreshCollection runs
     * whether or not access was granted, so the status shown stays current.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (collection.locationAllowed()) startLocation() else collection.status("Konum izni verilmedi; konum toplanmıyor.")
        refreshCollection()
    }

    /**
     * The granted set is ignored; a fresh collection pass picks up whatever Health Connect now
     * allows.
     */
    private val healthPermission = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { refreshCollection() }

    /**
     * After the notification prompt, permissions are re-read before reminders are rescheduled from
     * a snapshot on the IO dispatcher.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        repository.refreshPermissions()
        lifecycleScope.launch(Dispatchers.IO) { ReminderScheduler.schedule(this@MainActivity, repository.snapshot()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        decisionDestination = intent.getStringExtra("decision_destination")
        quickDestination = ShortcutAuthorization.readAction(this, intent)
        assistantDestination = intent.getStringExtra(AssistantManager.EXTRA)
        // Download completions are collected only while the activity is at least STARTED.
        // installUpdate still does nothing unless the stage is READY.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                updates.downloadCompleted.collect { installUpdate() }
            }
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.rgb(13, 23, 32)),
        )
        setContent {
            val state by repository.state.collectAsStateWithLifecycle()
            val sync by repository.syncUi.collectAsStateWithLifecycle()
            val loaded by repository.loaded.collectAsStateWithLifecycle()
            val feedback by repository.feedbackUi.collectAsStateWithLifecycle()
            val collectionState by collection.ui.collectAsStateWithLifecycle()
            val updateState by updates.ui.collectAsStateWithLifecycle()
            // Ticks once a minute so time-based parts of the screen move without a state change.
            val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
            LaunchedEffect(Unit) {
                while (true) {
                    delay(60_000)
                    now.longValue = System.currentTimeMillis()
                }
            }
            // A saved record moves it at once, and again once the undo bar's 10 seconds are over.
            LaunchedEffect(state) {
                now.longValue = System.currentTimeMillis()
                delay(10_000)
                now.longValue = System.currentTimeMillis()
            }
            // Keyed on loaded, so it restarts when loading finishes; before that it returns at
            // once and no assistant refresh runs.
            LaunchedEffect(loaded) {
                if (!loaded) return@LaunchedEffect
                // Refreshes the assistant every 30 seconds while the screen is started.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    while (isActive) {
                        try {
                            (application as PusulaApplication).assistant.refresh()
                        } catch (error: Exception) {
                            // On the JVM, kotlinx's CancellationException is this same class.
                            // Rethrowing it lets the loop stop when the lifecycle drops below
                            // STARTED; any other failure is ignored and retried after the next
                            // 30-second wait.
                            if (error is CancellationException) throw error
                        }
                        delay(30_000)
                    }
                }
            }
            // Remembered so one controller lives across recompositions. RequestNotifications does
            // one step per tap: on API 33+ without notification access it asks for it; else on API
            // 31+ without exact alarms it opens that settings page; else it only reports. For
            // example, on API 34 with notifications granted but exact alarms refused, the tap
            // opens the alarm settings.
            val controller = remember {
                PusulaController { command ->
                    if (command == UiCommand.RequestNotifications) {
                        if (Build.VERSION.SDK_INT >= 33 && !ReminderScheduler.notificationsAllowed(this)) {
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else if (
                            Build.VERSION.SDK_INT >= 31 &&
                            !(getSystemService(AlarmManager::class.java).canScheduleExactAlarms())
                        ) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    "package:$packageName".toUri(),
                                ),
                            )
                        } else repository.report("Bildirimler açık. Pil kısıtları hatırlatmayı geciktirebilir; görev saatleri değişmez.")
                    } else (application as PusulaApplication).scope.launch {
                        try {
                            repository.dispatch(command)
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                            // The error message is cut to 180 characters; a null message falls
                            // back to the fixed text.
                            repository.report(error.message?.take(180) ?: "İşlem yapılamadı; mevcut kayıtların korundu.",
                            )
                        }
                    }
                }
            }
            // Until the repository has loaded, only an empty themed box is drawn.
            if (loaded) {
                PusulaApp(
                    state = state,
                    now = projectionClock(state, now.longValue),
                    controller = controller,
                    sync = sync,
                    feedback = feedback,
                    diagnostics = { DiagnosticCollector.collect(this, state.profile.timeZone, sync) + "\n\n" + repository.diagnostics.summary() },
                    positiveFeedback = repository.positiveFeedback,
                    diagnosticSummary = repository.diagnostics::summary,
                    diagnosticDetails = { repository.diagnostics.technicalReport(200) },
                    trackScreen = { category -> (application as PusulaApplication).scope.launch {
                        repository.diagnostics.record(category, DiagnosticOutcome.OPEN, operation = LogOperation.SCREEN)
                    } },
                    collection = collectionState,
                    collectionAction = ::collectionAction,
                    updates = updateState,
                    checkUpdates = updates::check,
                    downloadUpdate = updates::download,
                    installUpdate = ::installUpdate,
                    decisionChat = repository::askDecision,
                    saveDecision = repository::saveDecision,
                    saveCommand = repository::saveCommand,
                    assistantDestination = assistantDestination,
                    assistantLaunchHandled = {
                        assistantDestination = null
                        intent.removeExtra(AssistantManager.EXTRA)
                    },
                    quickDestination = quickDestination,
                    quickLaunchHandled = {
                        quickDestination = null
                        ShortcutAuthorization.consume(intent)
                    },
                    decisionDestination = decisionDestination,
                    decisionLaunchHandled = {
                        decisionDestination = null
                        intent.removeExtra("decision_destination")
                    },
                )
            } else PusulaTheme { Box(Modifier.fillMaxSize()) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Permissions are re-read first so the location start, collection pass and reminder
        // schedule that follow see changes made in system settings.
        repository.refreshPermissions()
        startLocation()
        refreshCollection()
        lifecycleScope.launch(Dispatchers.IO) { ReminderScheduler.schedule(this@MainActivity, repository.snapshot()) }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later removeExtra and consume calls act on this
        // intent, not the first one.
        setIntent(intent)
        decisionDestination = intent.getStringExtra("decision_destination")
        quickDestination = ShortcutAuthorization.readAction(this, intent)
        assistantDestination = intent.getStringExtra(AssistantManager.EXTRA)
    }

    private fun installUpdate() {
        // Only a READY update can be installed; calls at other stages do nothing.
        if (updates.ui.value.stage != UpdateStage.READY) return
        // Without install permission, the settings page opens and installPermission's callback
        // resumes the flow. If no screen can be opened, the user gets a message instead.
        if (!packageManager.canRequestPackageInstalls()) {
            try {
                installPermission.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:$packageName".toUri()),
                )
            } catch (error: RuntimeException) {
                updates.installError("Android ayarlarından Pusula için bilinmeyen uygulama yükleme iznini aç; sonra yeniden dene.")
            }
            return
        }
        lifecycleScope.launch {
            // A null installer URI ends the attempt without any message.
            val uri = updates.installerUri() ?: return@launch
            try {
                // The read-grant flag lets the system installer open the package through the URI
                // handed to it.
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            } catch (error: RuntimeException) {
                updates.installError("Android kurulum ekranı açılamadı; yeniden dene.")
            }
        }
    }

    private fun startLocation() {
        // The service starts only when the user enabled location and access is granted; otherwise
        // nothing changes.
        if (collection.preferences.enabled(CollectionSource.LOCATION) && collection.locationAllowed()) {
            try {
                ContextCompat.startForegroundService(this, Intent(this, LocationCollectionService::class.java))
            } catch (error: RuntimeException) {
                // If Android rejects the foreground-service start, the running flag is cleared so
                // the UI does not show location as active.
                collection.locationRunning(false)
                collection.status("Konumu uygulama açıkken yeniden başlat.")
            }
        }
    }

    private fun refreshCollection() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Runs on the IO dispatcher with foreground = true. Cancellation is rethrown; any
                // other failure becomes a status message.
                collection.collect(foreground = true)
            } catch (error: Exception) {
                if (error is CancellationException) throw error; collection.status("Veri kaynakları şu an okunamadı; tekrar dene.")
            }
        }
    }

    private fun collectionAction(action: CollectionAction) {
        when (action) {
            is CollectionAction.Start -> {
                // The source is enabled before access is checked, so a later resume or refresh can
                // collect once access is granted.
                collection.enable(action.source, true)
                when (action.source) {
                    // Without usage access, the settings page for this package opens; if no
                    // activity handles that, the general usage page opens. No collection runs
                    // here, and onResume collects on return.
                    CollectionSource.USAGE -> if (!collection.usageAllowed()) {
                        try {
                            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, "package:$packageName".toUri()))
                        } catch (error: ActivityNotFoundException) {
                            startActivity(
                                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                            )
                        }
                    } else refreshCollection()
                    // Asks for coarse and fine location together, and on API 33+ also for
                    // notifications. The answer is handled by locationPermission.
                    CollectionSource.LOCATION -> if (collection.locationAllowed()) startLocation() else locationPermission.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ) + if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray(),
                    )
                    // The Health Connect prompt opens only if it is available; the result triggers
                    // a collection pass.
                    CollectionSource.HEALTH -> if (HealthCollector.available(this)) {
                        healthPermission.launch(HealthCollector.requestedPermissions(this))
                    } else collection.status("Health Connect'i Android ayarlarından yükle veya güncelle; sonra tekrar aç.")
                    CollectionSource.DEVICE -> refreshCollection()
                }
            }
            is CollectionAction.Stop -> collection.enable(action.source, false)
            // Refresh also restarts location, in case the service was stopped or refused earlier.
            CollectionAction.Refresh -> { startLocation(); refreshCollection() }
            // Export opens the transfer screen with the "samples" scope.
            CollectionAction.Export -> startActivity(
                Intent(this, LocalTransferActivity::class.java).putExtra("scope", "samples"),
            )
            // Clearing runs on the application scope, so leaving the screen does not cut it short;
            // any other failure becomes a status message.
            CollectionAction.Clear -> (application as PusulaApplication).scope.launch {
                try {
                    collection.clear()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error; collection.status("Silme tamamlanamadı; tekrar dene.")
                }
            }
        }
    }
}
