package com.zalvovan.logger

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the monitoring log files: AES-256/CBC/PKCS5 with the SHA-256 of the secret as key and a
 * random IV written before the cipher text, the whole in Base64. Before any secret is set the key
 * is the SHA-256 of "", so files written with another secret do not decode.
 */
object AES256 {
    @Volatile
    private var key: SecretKeySpec = makeKey(null)

    private fun makeKey(secret: String?): SecretKeySpec =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest((secret ?: "").toByteArray(Charsets.UTF_8)), "AES")

    fun setSecretKey(secret: String?) {
        key = makeKey(secret)
    }

    fun encode(text: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** The plain text, or null when the text was not encoded with the current key. */
    fun decode(text: String): String? {
        return try {
            val data = Base64.decode(text, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, 16))
            String(cipher.doFinal(data, 16, data.size - 16), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
