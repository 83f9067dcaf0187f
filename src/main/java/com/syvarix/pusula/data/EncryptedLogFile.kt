package com.syvarix.pusula.data

import android.util.AtomicFile
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * One diagnostics file sealed with LogCipher, its name bound as associated data. The AES key lies
 * beside the files in the same no-backup directory, so a backup never carries readable logs.
 */
internal class EncryptedLogFile(private val directory: File, private val name: String) {
    private val file = AtomicFile(File(directory, name))

    /** Null when the file was never written; a damaged or foreign file throws. */
    fun read(): ByteArray? {
        if (!file.baseFile.exists()) return null
        return LogCipher.open(file.readFully(), key(directory), name)
    }

    fun write(bytes: ByteArray) {
        val sealed = LogCipher.seal(bytes, key(directory), name)
        val stream = file.startWrite()
        try {
            stream.write(sealed)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    fun delete() = file.delete()

    private companion object {
        @Synchronized
        fun key(directory: File): SecretKey {
            val stored = File(directory, "log.key")
            if (!stored.isFile || stored.length() != 32L) {
                stored.writeBytes(ByteArray(32).also(SecureRandom()::nextBytes))
            }
            return SecretKeySpec(stored.readBytes(), "AES")
        }
    }
}
