/*
 * Validates update manifests and copies APK downloads under checks. readManifest reads at most 16
 * KiB and passes the text to parse, which rejects any field outside fixed formats. copyVerified
 * then uses the parsed size and SHA-256, so a release must come from parse before any copy.
 */
package com.syvarix.pusula.updates

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object UpdatePolicy {
    const val ORIGIN = "https://updates.example"
    private const val MANIFEST_LIMIT = 16 * 1024
    private const val MAX_APK_BYTES = 150L * 1024L * 1024L
    private val json = Json { ignoreUnknownKeys = true }

    fun readManifest(input: InputStream): UpdateRelease {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(1024)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // Checked before writing, so 16000 buffered bytes plus a 1024-byte read fails here
            // rather than growing the buffer.
            require(buffer.size() + read <= MANIFEST_LIMIT)
            buffer.write(chunk, 0, read)
        }
        return parse(buffer.toString("UTF-8"))
    }

    /** Denetlenen yol dışında hiçbir manifestten APK indirilemez. */
    fun parse(text: String): UpdateRelease {
        // Repeats the limit for text passed in directly, counting encoded UTF-8 bytes rather than
        // characters.
        require(text.toByteArray().size <= MANIFEST_LIMIT)
        val release = json.decodeFromString<UpdateRelease>(text)
        require(Regex("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}").matches(release.version))
        require(release.versionCode in 1..Int.MAX_VALUE.toLong())
        // The path must come from the version alone; for example, 1.2.3 allows only
        // /downloads/Pusula-1.2.3.apk.
        require(release.apk == "/downloads/Pusula-${release.version}.apk")
        require(Regex("[a-f0-9]{64}").matches(release.sha256))
        require(release.sizeBytes in 1..MAX_APK_BYTES)
        return release
    }

    fun newer(release: UpdateRelease, installedCode: Long): Boolean = release.versionCode > installedCode

    /** Güvenli APK aktarımı: çift boyut sınırı, iptal kontrolü ve SHA-256 doğrulaması. */
    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        release: UpdateRelease,
        progress: (Long) -> Unit = {},
        checkActive: () -> Unit = {},
    ) {
        val sha = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Fails as soon as the stream passes the declared size, before the extra bytes are
            // written.
            require(total <= release.sizeBytes) { "Dosya boyutu beklenenden farklı." }
            output.write(buffer, 0, read)
            sha.update(buffer, 0, read)
            progress(total)
        }
        // Short streams fail here; the digest is built as lowercase hex to match the pattern parse
        // requires.
        require(total == release.sizeBytes) { "İndirme eksik kaldı." }
        require(sha.digest().joinToString("") { "%02x".format(it) } == release.sha256) {
            "Dosya doğrulaması başarısız."
        }
    }
}
