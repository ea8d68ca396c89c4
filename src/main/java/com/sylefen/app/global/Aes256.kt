/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and passes the ciphertext
 * as Base64 text. The key and IV are built once, when the object is first used. Each call builds
 * its own Cipher, so calls share no cipher state.
 */
package com.sylefen.app.global

import java.nio.charset.Charset
import org.apache.commons.codec.binary.Base64
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

object Aes256 {
    // Used both as the AES key and as the IV
    private const val AES_KEY = "YOUR_AES_KEY_16B"
    private val iv: String
    private val keySpec: Key

    init {
        // The key is always 16 bytes: longer key text is cut to 16 bytes, and shorter text leaves
        // the remaining bytes zero-filled.
        val keyBytes = ByteArray(16)
        val b = AES_KEY.toByteArray(charset("UTF-8"))

        System.arraycopy(b, 0, keyBytes, 0, if (keyBytes.size <= b.size) keyBytes.size else b.size)

        iv = AES_KEY

        keySpec = SecretKeySpec(keyBytes, "AES")
    }

    /**
     * UTF-8 input is padded up to whole 16-byte blocks, so a 5-byte string becomes 16 bytes of
     * ciphertext and 24 Base64 characters. Any exception is logged and yields null.
     */
    fun encrypt(str: String): String? {
        try {
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv.toByteArray()))
            val encrypted = c.doFinal(str.toByteArray(charset("UTF-8")))

            return String(Base64.encodeBase64(encrypted))
        } catch (e: Exception) {
            Timber.e(e)
            return null
        }

    }

    /**
     * Reverses encrypt. Bad Base64, bad padding, or an IV that is not 16 bytes all throw, and the
     * exception is logged and turned into null.
     */
    fun decrypt(str: String): String? {
        try {
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv.toByteArray()))
            val byteStr = Base64.decodeBase64(str.toByteArray())

            return String(c.doFinal(byteStr), Charset.forName("UTF-8"))
        } catch (e: Exception) {
            Timber.e(e)
            return null
        }

    }

}
