// The start: runs the app in Robolectric, its host here, with the private server stand-in beside
// it, and reads one line at a time from standard input (what a person or the phone does), printing
// what the app shows after each. Not a test: it asserts nothing.
package com.syvarix.pusula.start

import android.app.AlarmManager
import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.syvarix.pusula.MainActivity
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.collection.CollectionWorker
import com.syvarix.pusula.cooperative.CooperativeReminderWorker
import com.syvarix.pusula.data.FeedbackWorker
import com.syvarix.pusula.data.ReminderRefreshWorker
import com.syvarix.pusula.data.SyncWorker
import com.syvarix.pusula.questions.QuestionDeliveryWorker
import com.syvarix.pusula.stubs.HealthConnectProvider
import com.syvarix.pusula.stubs.PrivateServer
import com.syvarix.pusula.stubs.UpdateServer
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import kotlin.system.exitProcess
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * HostApplication replaces Application's onCreate for this run. NATIVE graphics lets screen() draw
 * the views into a real bitmap.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [HostApplication::class])
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class PusulaHost {
    /**
     * The rule launches MainActivity before run() starts. Each JUnitCore run started by main()
     * builds a new rule and a new activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as PusulaApplication
    /**
     * Shadow of UsageStatsManager. The lock, unlock and usage commands add events to it.
     */
    private val usageLog get() = shadowOf(app.getSystemService(android.app.usage.UsageStatsManager::class.java))

    /** Where the loopers' clocks stand on the wall clock: they move only as far as it has. */
    private var clock = System.currentTimeMillis()

    /** Lets the loopers run; [real] also lets that much wall-clock time pass, as `wait` does. */
    private fun idle(seconds: Long = 1, real: Boolean = false) {
        // Runs at least one round. Each round sleeps a second when real, else 100 ms, then
        // advances the Compose clock and the main looper by exactly the wall time since the last
        // round. For example, `wait 5` moves both about five seconds.
        repeat(seconds.toInt().coerceAtLeast(1)) {
            Thread.sleep(if (real) 1_000 else 100)
            val passed = System.currentTimeMillis() - clock
            // clock is moved to now before advancing, so time that passed between calls is counted
            // once, in the next round.
            clock += passed
            compose.mainClock.advanceTimeBy(passed)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed))
        }
        // After the rounds, waits for Compose to settle, so the tree read next reflects the
        // advanced time.
        compose.waitForIdle()
    }

    /**
     * Walks the unmerged tree depth first. For each node it adds, in this order, plain text,
     * editable text in square brackets, content descriptions in angle brackets, and the toggle
     * state as "(açık)" for On and "(kapalı)" for any other state.
     */
    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "<$it>" }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { out += if (it == androidx.compose.ui.state.ToggleableState.On) "(açık)" else "(kapalı)" }
        node.children.forEach { texts(it, out) }
    }

    /**
     * Prints every root's lines indented, then tries to save a PNG of the screen. Any failure in
     * the picture step is swallowed by runCatching, so the text always prints first.
     */
    private fun screen() {
        val out = mutableListOf<String>()
        // All roots are read, since dialogs and popups appear as roots separate from the
        // activity's content.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { texts(it, out) }
        println(out.joinToString("\n") { "  $it" })
        runCatching {
            val view = compose.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            // Width and height are raised to at least 1, since a bitmap cannot be made with a zero
            // size.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // The content first, then each dialog window over it where it stands on screen.
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            // Reads WindowManagerGlobal's private mViews list by reflection to reach the root view
            // of every attached window.
            val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
            compose.runOnUiThread {
                val canvas = Canvas(bitmap)
                view.draw(canvas)
                // Skips the activity's own decor view, which view.draw already drew through its
                // content, and windows not shown. Each dialog is drawn translated to its on-screen
                // position.
                windows.filterIsInstance<android.view.View>().filter { it !== compose.activity.window.decorView && it.isShown }.forEach { dialog ->
                    val at = IntArray(2).also { dialog.getLocationOnScreen(it) }
                    canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); dialog.draw(canvas); canvas.restore()
                }
            }
            // shots lives in the companion object, so numbering continues across restarts and
            // earlier pictures are not overwritten.
            val file = File("target/screens/screen-${++shots}.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (görüntü: ${file.path})")
        }
    }

    /** What outlives one run of the app: the stand-ins and standard input (restart and wipe keep them). */
    companion object {
        /**
         * Started once per process on first use, printing its endpoint and key. HostApplication
         * uses it on a fresh start.
         */
        val server by lazy {
            PrivateServer("pusula", File("target/stub-tls.p12"), "pusula-stub").start().also { println("Özel sunucu: ${it.endpoint} · anahtar: pusula") }
        }
        /**
         * null when the update server fails to start. The message is printed, and callers reach it
         * through ?., which skips its setup.
         */
        val updates by lazy {
            runCatching { UpdateServer(File("target/update/Pusula-1.1.0.apk"), "1.1.0", 2, File("target/stub-tls.p12"), "pusula-stub").start() }
                .onFailure { println("Güncelleme sunucusu başlamadı: ${it.message}") }.getOrNull()
        }
        /**
         * One reader for the whole process. A new reader after a restart could lose lines the old
         * one had already buffered.
         */
        val input by lazy { System.`in`.bufferedReader() }
        /**
         * Counts the pictures saved by screen().
         */
        var shots = 0
    }

    @Test
    fun run() {
        // Defaults the next step to quit. Only restart and wipe overwrite it, so end of input,
        // quit or a thrown failure all end main's loop.
        System.setProperty("pusula.host.next", "quit")
        // Saved before any command can change the activity's intent; close() puts it back.
        launchIntent = compose.activity.intent
        idle()
        runServices()
        screen()
        while (true) {
            print("> ")
            // End of input leaves the loop like quit does, but without calling close().
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            // Splits on single spaces. Commands that take text join the words after their
            // arguments back with single spaces.
            val words = line.split(' ')
            try {
                when (words[0]) {
                    "screen" -> Unit
                    "tap" -> tap(nth(words).let { (index, text) -> find(text, index = index) }.apply { runCatching { performScrollTo() } })
                    "type" -> find(words[1], hasSetTextAction()).performTextReplacement(words.drop(2).joinToString(" "))
                    "scroll" -> runCatching { find(line.removePrefix("scroll ").trim()).performScrollTo() }.getOrNull() ?: compose.onAllNodes(hasScrollToNodeAction()).let { lists ->
                        lists.fetchSemanticsNodes().indices.firstOrNull { runCatching { lists[it].performScrollToNode(hasText(line.removePrefix("scroll ").trim(), substring = true)) }.isSuccess }
                            ?: error("Ekranda yok: ${line.removePrefix("scroll ")}")
                    }
                    "back" -> opened.removeLastOrNull()?.pause()?.stop()?.destroy() ?: compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> idle(words.getOrNull(1)?.toLongOrNull() ?: 1, real = true)
                    "time" -> {
                        // Answers the open time picker, as a person turning its dials and pressing OK.
                        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.TimePickerDialog
                        // `time 7:30` gives hour 7 and minute 30. A missing colon or a non-number
                        // throws, and the catch below prints it.
                        val (hour, minute) = words[1].split(':').map(String::toInt)
                        picker.updateTime(hour, minute)
                        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
                    }
                    "date" -> {
                        // Answers the open date picker the same way.
                        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
                        val date = java.time.LocalDate.parse(words[1])
                        // DatePickerDialog counts months from 0, so the LocalDate month is lowered
                        // by one: the third month is passed as 2.
                        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
                        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
                    }
                    "lock", "unlock" -> {
                        // The screen and keyguard events the phone's usage log records.
                        val events = if (words[0] == "lock") listOf(android.app.usage.UsageEvents.Event.SCREEN_NON_INTERACTIVE, android.app.usage.UsageEvents.Event.KEYGUARD_SHOWN)
                        else listOf(android.app.usage.UsageEvents.Event.SCREEN_INTERACTIVE, android.app.usage.UsageEvents.Event.KEYGUARD_HIDDEN)
                        // Both events are logged for the package "android" at the current time, in
                        // the order listed.
                        events.forEach { usageLog.addEvent("android", System.currentTimeMillis(), it) }
                    }
                    "grant" -> grant(words[1])
                    "usage" -> {
                        val now = System.currentTimeMillis()
                        val minutes = words[2].toLong()
                        // `usage PKG 30` logs a resume 30 × 60_000 ms ago and a pause one second
                        // ago, giving one foreground span of about 30 minutes for PKG.
                        usageLog.addEvent(words[1], now - minutes * 60_000, android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED)
                        usageLog.addEvent(words[1], now - 1_000, android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED)
                    }
                    "health" -> HealthConnectProvider.insertSteps(java.time.Instant.now(), words[2].toLong())
                    "battery" -> shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, words[1].toInt())
                    "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                        Location(LocationManager.GPS_PROVIDER).apply { latitude = words[1].toDouble(); longitude = words[2].toDouble(); time = System.currentTimeMillis() },
                    )
                    "work" -> {
                        // Runs each listed worker once, in this order, as a new
                        // OneTimeWorkRequest, independent of what the app itself has scheduled.
                        val manager = WorkManager.getInstance(app)
                        // The list also sets the order of the printed lines.
                        listOf(SyncWorker::class, FeedbackWorker::class, ReminderRefreshWorker::class, CollectionWorker::class, QuestionDeliveryWorker::class, CooperativeReminderWorker::class)
                            .map { OneTimeWorkRequest.Builder(it.java).build() }.forEach { request ->
                                manager.enqueue(request)
                                // Done waiting once it finished, or ran and was put back to try again later.
                                repeat(100) { if (manager.getWorkInfoById(request.id).get()?.let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } != true) idle() }
                                // Prints the short class name and the state seen last. If the 100
                                // idle rounds ran out, that may be a state that is neither
                                // finished nor a retry.
                                println("  ${request.workSpec.workerClassName.substringAfterLast('.')}: ${manager.getWorkInfoById(request.id).get()?.state}")
                            }
                    }
                    "alarms" -> {
                        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
                        // Copied to a list first, so alarms scheduled while these fire are left
                        // for a later `alarms`.
                        val due = alarms.scheduledAlarms.toList()
                        due.forEach { alarms.fireAlarm(it) }
                        println("  ${due.size} alarm çaldı")
                        // Three idle rounds let work started by the fired alarms run before the
                        // screen is printed.
                        idle(3)
                    }
                    "notifications" -> notifications().forEachIndexed { index, it ->
                        println("  $index · ${it.extras.getCharSequence("android.title")} · ${it.extras.getCharSequence("android.text")}" +
                            it.actions.orEmpty().joinToString("") { action -> " · [${action.title}]" } + if (it.bubbleMetadata != null) " · (baloncuk)" else "")
                    }
                    "open" -> notifications()[words[1].toInt()].contentIntent.send()
                    "bubble" -> (notifications()[words[1].toInt()].bubbleMetadata?.intent ?: error("baloncuğu yok")).send()
                    "action" -> notifications()[words[1].toInt()].actions.first { it.title.toString() == words.drop(2).joinToString(" ") }.actionIntent.send()
                    "pick" -> {
                        val file = File(words[1])
                        // Uri.encode keeps the file name as a single path segment after the
                        // encoded "primary:" prefix, even when the name holds spaces or slashes.
                        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${Uri.encode(file.name)}")
                        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                        // Both reading and writing are registered for the URI, so the same command
                        // answers an open picker or a create-document picker, with the file on
                        // disk as the target.
                        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
                        // The result goes to the topmost app activity opened over MainActivity,
                        // else to MainActivity, and answers the request that activity started
                        // last.
                        val top = opened.lastOrNull()?.get() ?: compose.activity
                        shadowOf(top).receiveResult(shadowOf(top).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
                    }
                    "office" -> if (words[1] == "ask") println("  soru: ${server.ask(words.drop(2).joinToString(" "))}")
                    else println(if (server.replyNewest(words.drop(2).joinToString(" "))) "  yanıtlandı" else "  yanıtlanacak mesaj yok")
                    "ticket" -> println(if (server.ticket(words[1], words.drop(2).joinToString(" ").ifBlank { null })) "  bildirim güncellendi" else "  bildirim yok")
                    "quit" -> { close(); break }
                    "restart", "wipe" -> {
                        // The app ends here; main() starts it again on this data, or on none.
                        close()
                        // The carried data is cleared first. After wipe it stays absent, so
                        // HostApplication treats the next start as fresh.
                        data.deleteRecursively()
                        // restart copies the app's current data directory, which HostApplication
                        // copies back over the next app's dataDir.
                        if (words[0] == "restart") app.dataDir.copyRecursively(data)
                        // main reads this property after the run ends and runs the class again.
                        System.setProperty("pusula.host.next", words[0])
                        // Leaving the loop ends run(); close() has already ended the other
                        // activities and the services.
                        break
                    }
                    else -> println("  bilinmeyen komut")
                }
                // Every command is followed by the same settling order: run the loopers, start or
                // stop the services the app asked for, open the activities it started, then print
                // the screen.
                idle()
                runServices()
                follow()
                screen()
            } catch (error: Throwable) {
                // Any failure, including a failed find or a timeout, is printed as the first line
                // of its message, and the loop reads the next command.
                println("  yapılamadı: ${error.message?.lines()?.firstOrNull()}")
            }
        }
    }

    /** The app's own activities opened over MainActivity, topmost last. */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Starts what the app started: its own activities here, another app's only printed. */
    private fun follow() {
        // Drops activities that have finished themselves, so back and pick do not target them.
        opened.removeAll { it.get().isFinishing }
        while (true) {
            // Drains every activity start Robolectric recorded. Each is handled and the loopers
            // idled, which may record further starts for later rounds.
            val started = shadowOf(app).nextStartedActivity ?: break
            val name = started.component?.className.orEmpty()
            when {
                name == MainActivity::class.java.name ->
                    compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, started) }
                name.startsWith("com.syvarix.pusula.") -> {
                    @Suppress("UNCHECKED_CAST")
                    opened += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, started).setup()
                    // Only the short class name is printed.
                    println("  açıldı: ${name.substringAfterLast('.')}")
                }
                else -> println("  başka uygulama açıldı: $started")
            }
            idle()
        }
    }

    /**
     * Keyed by class name, so repeated starts of one service reuse its instance and only call
     * onStartCommand again.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** The intent MainActivity was started with: the rule knows the activity by it. */
    private lateinit var launchIntent: Intent

    /** Ends what runs over MainActivity, as the app's end does; the rule then ends MainActivity. */
    private fun close() {
        // Reversed, so the topmost activity is ended first.
        opened.reversed().forEach { it.pause().stop().destroy() }
        // Services are destroyed without waiting for a stop from the app.
        services.values.forEach { it.destroy() }
        // A notification's intent that MainActivity took (setIntent) would hide it from the rule.
        compose.runOnUiThread { compose.activity.intent = launchIntent }
        // Lets the teardown's posted work run before the rule finishes MainActivity.
        idle()
    }

    /** Runs the services the app starts and ends those it stops, as Android would. */
    private fun runServices() {
        // Records whether any service started or stopped in this call.
        var changed = false
        while (true) {
            // Drains every service start Robolectric recorded since the last call.
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }.withIntent(intent).startCommand(0, 1)
            println("  servis çalışıyor: ${name.substringAfterLast('.')}")
            changed = true
        }
        while (true) {
            // A stop removes and destroys the instance. A stop for a service not in the map is
            // drained and ignored.
            services.remove((shadowOf(app).nextStoppedService ?: break).component!!.className)?.destroy()
            changed = true
        }
        // Idles only when something changed, letting work posted by started or stopped services
        // run.
        if (changed) idle()
    }

    /**
     * Climbs the parents to the top node, which compares two nodes' windows: equal ids mean the
     * same root.
     */
    private fun SemanticsNode.root(): SemanticsNode = parent?.root() ?: this

    /** A text that can't be clicked stands for the switch in its row. */
    private fun tap(node: SemanticsNodeInteraction) {
        // Reads the matched node once, to test its click action and, failing that, its bounds.
        val found = node.fetchSemanticsNode()
        // When the matched node has no click action, the first toggleable node in the same root
        // whose vertical span overlaps it is used. A label spanning 100 to 140 matches a switch
        // spanning 110 to 130. With no such switch, the node itself is clicked.
        val target = if (SemanticsActions.OnClick in found.config) node else {
            val switches = compose.onAllNodes(isToggleable())
            val row = switches.fetchSemanticsNodes().indexOfFirst {
                it.root().id == found.root().id && it.boundsInRoot.top < found.boundsInRoot.bottom && it.boundsInRoot.bottom > found.boundsInRoot.top
            }
            if (row >= 0) switches[row] else node
        }
        // A notice over the target is cleared first, so the click reaches the control and not the
        // notice.
        clear(target)
        target.performClick()
    }

    /** The notice (a snackbar, a celebration, the undo bar) drawn over the middle of [node], if one is: its nodes. */
    private fun cover(node: SemanticsNodeInteraction): List<SemanticsNode>? {
        val control = node.fetchSemanticsNode()
        // Ids of the control and its ancestors. A notice that contains the control is not counted
        // as covering it.
        val own = generateSequence(control) { it.parent }.map { it.id }.toSet()
        // Each live-region node forms a one-node notice. Each undo bar adds a two-node notice of
        // its text and its button.
        val notices = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes().map { listOf(it) } + undoBars()
        // The first notice that shares the control's root and whose combined bounds contain the
        // control's center covers it; with none, the result is null.
        return notices.firstOrNull { notice ->
            notice.none { it.id in own } && notice[0].root().id == control.root().id && bounds(notice).contains(control.boundsInRoot.center)
        }
    }

    /** The undo bar drawn over the foot of the screen: its text and, after it, its Geri al. */
    private fun undoBars() = compose.onAllNodes(hasText("Geri al") and hasClickAction()).fetchSemanticsNodes().mapNotNull { button ->
        val row = button.parent?.children.orEmpty()
        // Picks the sibling just before the Geri al button. A button first in its row gives index
        // −1, so that row yields no bar.
        row.getOrNull(row.indexOfFirst { it.id == button.id } - 1)
            ?.takeIf { bar -> bar.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.endsWith(" kaydedildi") } }
            ?.let { listOf(it, button) }
    }

    /**
     * The smallest rectangle around all the nodes' bounds. Notices always hold one or two nodes,
     * so minOf never sees an empty list.
     */
    private fun bounds(nodes: List<SemanticsNode>) =
        nodes.map { it.boundsInRoot }.let { all -> Rect(all.minOf { it.left }, all.minOf { it.top }, all.maxOf { it.right }, all.maxOf { it.bottom }) }

    /** As a person would: scrolls a control out from under a notice, else waits for the notice to go. */
    private fun clear(node: SemanticsNodeInteraction) {
        // Returns at once when nothing covers the control.
        val notice = cover(node) ?: return
        val control = node.fetchSemanticsNode()
        // Scrolls the nearest scrollable ancestor by the overlap. A control whose bottom is at 900
        // under a notice whose top is at 820 is scrolled by 80, bringing its bottom up to the
        // notice's top.
        generateSequence(control.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { list ->
            compose.runOnUiThread { list.config[SemanticsActions.ScrollBy].action?.invoke(0f, control.boundsInRoot.bottom - bounds(notice).top) }
            idle()
        }
        // Then checks up to 15 times, waiting one real second after each check that still finds
        // the notice.
        repeat(15) { if (cover(node) != null) idle(real = true) }
        // Fails with the notice's own text when it still covers the control after that.
        cover(node)?.let { notice -> error("Bir bildirim örtüyor: ${mutableListOf<String>().also { out -> notice.forEach { texts(it, out) } }.joinToString(" ")}") }
    }

    /** `tap #N TEXT` picks the Nth match (from 1); plain `tap TEXT` the first. */
    private fun nth(words: List<String>) =
        Regex("#(\\d+)").matchEntire(words[1])?.let { it.groupValues[1].toInt() - 1 to words.drop(2).joinToString(" ") } ?: (0 to words.drop(1).joinToString(" "))

    /** The [index]th node whose text or content description is exactly [text], else the [index]th that contains it. */
    private fun find(text: String, extra: SemanticsMatcher? = null, index: Int = 0) =
        listOf(false, true).map { partial -> compose.onAllNodes((hasText(text, substring = partial) or hasContentDescription(text, substring = partial)).let { if (extra == null) it else it and extra }) }
            .firstOrNull { it.fetchSemanticsNodes().size > index }?.get(index) ?: error("Ekranda yok: $text")

    /**
     * Every notification posted through NotificationManager. The open, bubble and action commands
     * index this same list.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Named special cases set the usage app-op, exact-alarm scheduling or install requests. Any
     * other name is used as given when it holds a dot, else it gets "android.permission." put
     * before it, so `grant CAMERA` grants android.permission.CAMERA.
     */
    private fun grant(permission: String) {
        when (permission) {
            "usage" -> shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            "exact_alarms" -> org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true)
            "install" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            else -> (if ('.' in permission) permission else "android.permission.$permission").let {
                shadowOf(app).grantPermissions(it)
                // Health permissions are also granted in HealthConnectProvider, besides the app's
                // own grant.
                if (it.startsWith("android.permission.health.")) HealthConnectProvider.grant(app, it)
            }
        }
    }
}

/** The data a restart carries over; HostApplication puts it back before the app starts. */
private val data = File("target/host-data")

/** Application.onCreate runs first in PusulaApplication.onCreate, before any store is opened. */
@Implements(Application::class)
class HostApplication : ShadowApplication() {
    // The Application instance this shadow stands over; its dataDir and cacheDir are used below.
    @RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        // Carried data present means a restart. It is copied over dataDir before anything else in
        // this onCreate runs.
        val fresh = !data.exists()
        if (!fresh) data.copyRecursively(application.dataDir, overwrite = true)
        // The phone and the stand-ins are ready before the app starts: Health Connect, the update's
        // signers, a battery level, and a fresh start pointed at the private server as the sync
        // settings would be. Each app life gets its own WorkManager.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        HealthConnectProvider.install()
        // Skipped when the update server did not start.
        PusulaHost.updates?.installSigners(application, File(application.cacheDir, "updates/Pusula-download.apk"), File(application.cacheDir, "updates/Pusula-update.apk"))
        shadowOf(application.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // Only on a fresh start, so a restart keeps the sync settings held in the copied data.
        if (fresh) com.syvarix.pusula.data.PrivateConnection(application).save(PusulaHost.server.endpoint, "pusula")
    }
}

fun main() {
    // Clears any carried data, so the first run always starts fresh.
    data.deleteRecursively()
    do {
        // Runs the class again after each restart or wipe. Failures print their traces, and the
        // loop still checks the property.
        JUnitCore.runClasses(PusulaHost::class.java).failures.forEach { println(it.trace) }
    } while (System.getProperty("pusula.host.next") != "quit")
    // Exits with status 0 once the property says quit, whatever failures were printed.
    exitProcess(0)
}
