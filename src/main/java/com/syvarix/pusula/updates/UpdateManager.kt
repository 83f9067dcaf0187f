/*
 * Downloads a newer build of the running app from a fixed update host, checks it against the
 * published release and its own installed signature, and hands out a content URI for the system
 * installer. check() reads the release manifest and sets the stage to CURRENT, AVAILABLE or READY.
 * download() works only from AVAILABLE: it streams into a partial file, verifies it, renames it to
 * the final APK, stores the release in preferences and emits a completion event. installerUri()
 * verifies again before exposing the file, and the init block restores READY after a restart. The
 * mutex serializes every step that touches the two files, the stored release or the stage.
 */
package com.syvarix.pusula.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.edit
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.data.DiagnosticCategory
import com.syvarix.pusula.data.DiagnosticOutcome
import com.syvarix.pusula.data.LogOperation
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Every coroutine runs in the given scope, so cancelling that scope stops a running download and
 * drops the stage back to AVAILABLE.
 */
class UpdateManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Init, check, download and installerUri take this lock, so only one of them touches the APK
     * files and the stored release at a time. installError and readers of ui do not take it.
     */
    private val mutex = Mutex()
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * This sits in the cache directory, whose files can disappear between runs, so the code checks
     * apk.isFile instead of trusting the stored release alone.
     */
    private val directory = File(context.cacheDir, "updates").apply { mkdirs() }
    private val apk = File(directory, "Pusula-update.apk")
    /**
     * Bytes land here first and move to apk only after verify passes.
     */
    private val partial = File(directory, "Pusula-download.apk")
    /**
     * installed is a getter with no backing field that needs only context, so it can be read here
     * even though it is declared further down.
     */
    private val mutableState = MutableStateFlow(
        UpdateUiState(installedVersion = installed.versionName.orEmpty()),
    )
    val ui: StateFlow<UpdateUiState> = mutableState.asStateFlow()
    /**
     * A buffer of one lets tryEmit succeed even if a collector is not ready. With no collector the
     * event is dropped, since there is no replay.
     */
    private val downloadCompletedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val downloadCompleted: SharedFlow<Unit> = downloadCompletedEvents.asSharedFlow()

    init {
        // Restore a previously downloaded release if it is still newer and still verifies.
        scope.launch {
            mutex.withLock {
                // An interrupted download is never resumed; its leftover bytes are discarded.
                partial.delete()
                val stored = prefs.getString(RELEASE_KEY, null)
                    ?.let { runCatching { UpdatePolicy.parse(it) }.getOrNull() }
                val pending = stored?.takeIf {
                    // After the app has been updated to the stored release, it is normally no
                    // longer newer than the installed code, so the else branch clears the old
                    // file.
                    UpdatePolicy.newer(it, code(installed)) && apk.isFile
                }
                if (pending != null) {
                    try {
                        verify(apk, pending)
                        mutableState.value = mutableState.value.copy(
                            stage = UpdateStage.READY,
                            release = pending,
                        )
                    } catch (cause: Exception) {
                        // Any verify failure deletes the APK and the stored release and leaves the
                        // initial stage in place.
                        clear()
                    }
                } else {
                    clear()
                }
            }
        }
    }

    private fun log(operation: LogOperation, outcome: DiagnosticOutcome, error: Throwable? = null) {
        (context.applicationContext as PusulaApplication).diagnostics
            .record(DiagnosticCategory.APP, outcome, error, operation = operation)
    }

    /**
     * Each read asks the package manager again, so the value reflects an install made while this
     * object lives. The flags make signing data available to signatures().
     */
    private val installed: PackageInfo
        get() = context.packageManager.getPackageInfo(context.packageName, signatureFlags)

    private val signatureFlags: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }

    /**
     * This leaves the partial file and the UI state alone, so callers set the stage themselves.
     */
    private fun clear() {
        apk.delete()
        prefs.edit { remove(RELEASE_KEY) }
    }

    private fun connection(path: String): HttpURLConnection =
        (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            // A redirect response is not followed; it fails the HTTP_OK checks like any other
            // non-200 status.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", if (path == MANIFEST_PATH) {
                "application/json"
            } else {
                APK_MEDIA_TYPE
            })
        }

    fun check() {
        // Repeat calls while a check or download is running are ignored, but CURRENT, AVAILABLE
        // and READY may check again.
        if (mutableState.value.stage in listOf(UpdateStage.CHECKING, UpdateStage.DOWNLOADING)) return
        scope.launch {
            mutex.withLock {
                // The snapshot is kept so that a failed check restores the previous stage and
                // release and only adds the error.
                val current = mutableState.value
                log(LogOperation.UPDATE_CHECK, DiagnosticOutcome.OPEN)
                mutableState.value = current.copy(stage = UpdateStage.CHECKING, error = null)
                val connection = connection(MANIFEST_PATH)
                try {
                    // A non-200 status throws here and takes the same error path as a network
                    // failure.
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val release = connection.inputStream.use(UpdatePolicy::readManifest)
                    val stage = when {
                        !UpdatePolicy.newer(release, code(installed)) -> UpdateStage.CURRENT
                        // For example, if the manifest repeats the release that is already READY
                        // and its APK still exists, the stage stays READY. A different release
                        // gives AVAILABLE, and clear deletes the old APK.
                        current.stage == UpdateStage.READY &&
                            current.release == release && apk.isFile -> UpdateStage.READY
                        else -> UpdateStage.AVAILABLE
                    }
                    if (stage != UpdateStage.READY) clear()
                    // The state is rebuilt instead of copied, so a stale error and downloadedBytes
                    // are reset.
                    mutableState.value = UpdateUiState(
                        installedVersion = installed.versionName.orEmpty(),
                        stage = stage,
                        release = release,
                    )
                    log(LogOperation.UPDATE_CHECK, DiagnosticOutcome.SUCCESS)
                } catch (cause: Exception) {
                    // Cancellation is rethrown so the coroutine stops, and finally still
                    // disconnects.
                    if (cause is CancellationException) throw cause
                    log(LogOperation.UPDATE_CHECK, DiagnosticOutcome.ERROR, cause)
                    mutableState.value = current.copy(
                        error = "Güncelleme kontrol edilemedi. Bağlantını kontrol edip tekrar dene.",
                    )
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    fun download() {
        scope.launch {
            mutex.withLock {
                // Without a release, or outside AVAILABLE, the call returns silently.
                val release = mutableState.value.release ?: return@launch
                if (mutableState.value.stage != UpdateStage.AVAILABLE) return@launch
                log(LogOperation.UPDATE_DOWNLOAD, DiagnosticOutcome.OPEN)
                mutableState.value = mutableState.value.copy(
                    stage = UpdateStage.DOWNLOADING,
                    downloadedBytes = 0,
                    error = null,
                )
                val connection = connection(release.apk)
                try {
                    // The release is checked again because the app may have been updated since
                    // check ran.
                    require(UpdatePolicy.newer(release, code(installed)))
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val advertised = connection.contentLengthLong
                    // A negative length means the server sent none, which is accepted. A length of
                    // 1000 against sizeBytes 1200 is rejected before any bytes are read.
                    require(advertised < 0 || advertised == release.sizeBytes)
                    connection.inputStream.use { input ->
                        partial.outputStream().use { output ->
                            var reported = -1L
                            UpdatePolicy.copyVerified(
                                input = input,
                                output = output,
                                release = release,
                                progress = { downloaded ->
                                    // Publish progress only when the whole percentage changes.
                                    val percent = downloaded * 100 / release.sizeBytes
                                    if (percent != reported) {
                                        reported = percent
                                        mutableState.value = mutableState.value.copy(
                                            downloadedBytes = downloaded,
                                        )
                                    }
                                },
                                checkActive = { coroutineContext.ensureActive() },
                            )
                        }
                    }
                    verify(partial, release)
                    // The old APK is deleted first so the rename has a free target. A failed
                    // rename throws IllegalStateException and takes the error path.
                    apk.delete()
                    check(partial.renameTo(apk))
                    // The release is stored only after the file is in place, so a stored release
                    // always refers to a file that passed verify.
                    prefs.edit {
                        putString(RELEASE_KEY, Json.encodeToString(UpdateRelease.serializer(), release))
                    }
                    mutableState.value = mutableState.value.copy(
                        stage = UpdateStage.READY,
                        downloadedBytes = release.sizeBytes,
                    )
                    downloadCompletedEvents.tryEmit(Unit)
                    log(LogOperation.UPDATE_DOWNLOAD, DiagnosticOutcome.SUCCESS)
                } catch (cause: Exception) {
                    partial.delete()
                    log(
                        LogOperation.UPDATE_DOWNLOAD,
                        if (cause is CancellationException) DiagnosticOutcome.CANCELLED else DiagnosticOutcome.ERROR,
                        cause,
                    )
                    // Returning to AVAILABLE lets the user retry download right away.
                    mutableState.value = mutableState.value.copy(
                        stage = UpdateStage.AVAILABLE,
                        error = "İndirme tamamlanamadı veya APK doğrulanamadı. Bağlantını kontrol edip tekrar dene.",
                    )
                    // The log entry and state reset happen before rethrowing, so the UI does not
                    // stay stuck in DOWNLOADING.
                    if (cause is CancellationException) throw cause
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    /**
     * Each signer certificate is hashed to lowercase hex SHA-256, and comparing as a set ignores
     * signer order. Missing signing info gives an empty set.
     */
    private fun signatures(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: emptyArray()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * This signals failure only by throwing; every caller treats any exception as meaning the file
     * is unusable.
     */
    private fun verify(file: File, release: UpdateRelease) {
        // Run the file through the release checks without keeping its bytes.
        val discard = object : OutputStream() {
            override fun write(byte: Int) = Unit
        }
        file.inputStream().use { input ->
            UpdatePolicy.copyVerified(input, discard, release)
        }
        // The archive is parsed without installing it. A null result throws IllegalStateException.
        val downloaded = context.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            signatureFlags,
        ) ?: error("APK okunamadı.")
        // Package name, version code and version name must all match the manifest release.
        require(
            downloaded.packageName == context.packageName &&
                code(downloaded) == release.versionCode &&
                downloaded.versionName == release.version,
        )
        val current = installed
        require(UpdatePolicy.newer(release, code(current)))
        // An empty installed set fails, so an unsigned install cannot match an unsigned download.
        require(signatures(current).let { it.isNotEmpty() && signatures(downloaded) == it })
    }

    /**
     * This runs on the IO dispatcher because verify reads the whole APK. It returns null unless a
     * release is READY.
     */
    suspend fun installerUri(): Uri? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val release = mutableState.value.release ?: return@withContext null
            if (mutableState.value.stage != UpdateStage.READY) return@withContext null
            try {
                verify(apk, release)
                // The authority must match a FileProvider declaration whose paths cover the
                // updates cache directory, or getUriForFile throws and the file is cleared.
                FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                // A file that no longer verifies is deleted and the stage drops to AVAILABLE so it
                // can be downloaded again.
                clear()
                mutableState.value = mutableState.value.copy(
                    stage = UpdateStage.AVAILABLE,
                    error = "İndirilen dosya kullanılamıyor; yeniden indir.",
                )
                null
            }
        }
    }

    /**
     * This only sets the error message; the stage and files stay as they are.
     */
    fun installError(message: String) {
        mutableState.value = mutableState.value.copy(error = message)
    }

    private companion object {
        const val PREFS = "app_update"
        const val RELEASE_KEY = "release"
        /**
         * Both the manifest path and each release's apk path are appended to this base.
         */
        const val BASE_URL = "https://updates.example"
        const val MANIFEST_PATH = "/release.json"
        const val APK_MEDIA_TYPE = "application/vnd.android.package-archive"
    }
}
