/*
 * Encrypts and decrypts log bytes with AES-GCM under a caller-supplied key. The name is bound as
 * associated data, so opening with a different name fails authentication.
 */
package com.syvarix.pusula.data

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object LogCipher {
    private const val VERSION: Byte = 1
    private const val TAG_BYTES = 16
    private const val IV_BYTES = 12

    // Layout: version byte, IV, then ciphertext with the GCM tag; the name is bound as AAD.
    fun seal(bytes: ByteArray, key: SecretKey, name: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key)
            updateAAD(name.toByteArray())
        }
        return byteArrayOf(VERSION) + cipher.iv + cipher.doFinal(bytes)
    }

    fun open(bytes: ByteArray, key: SecretKey, name: String): ByteArray {
        // Input must hold at least 29 bytes, be at most 32 MiB and start with version 1, otherwise
        // an IllegalArgumentException is thrown.
        require(bytes.size in (1 + IV_BYTES + TAG_BYTES)..33_554_432 && bytes[0] == VERSION)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, bytes.copyOfRange(1, 1 + IV_BYTES)))
            updateAAD(name.toByteArray())
            doFinal(bytes.copyOfRange(1 + IV_BYTES, bytes.size))
        }
    }
}
