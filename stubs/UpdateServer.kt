// Stand-in for the update server (https://updates.example): GET /release.json describes the APK it
// serves, computed from the file itself, and GET /downloads/<name> serves that file. It listens on
// 127.0.0.1:443; the JVM reaches it by name through its jdk.net.hosts.file setting.
package com.syvarix.pusula.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateServer(private val apk: File, private val version: String, private val versionCode: Long, keyStore: File, password: String, port: Int = 443) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/release.json") { exchange ->
            val bytes = apk.readBytes()
            val body = buildJsonObject {
                put("version", version)
                put("versionCode", versionCode)
                put("apk", "/downloads/${apk.name}")
                put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                put("sizeBytes", bytes.size.toLong())
            }.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/downloads/") { exchange ->
            if (exchange.requestURI.path != "/downloads/${apk.name}") {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, apk.length())
                exchange.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
            }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /**
     * The package manager's half: Robolectric reads no APK signatures, so the served file's own
     * jarsigner certificate is given to the installed app (as if installed from the same key) and
     * to the file UpdateManager downloads to, whose name, version and code come from parsing [apk].
     */
    fun installSigners(context: Context, vararg downloads: File) {
        val signers = JarFile(apk, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.flatMap { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.codeSigners.orEmpty().map { it.signerCertPath.certificates.first().encoded }
            }.distinctBy { it.contentToString() }.map { Signature(it) }.toTypedArray()
        }
        fun signing() = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(signers) }
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signing()
        val parsed = context.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signing() }
        downloads.forEach { packages.setPackageArchiveInfo(it.path, parsed) }
    }
}
