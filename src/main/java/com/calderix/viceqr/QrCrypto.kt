/*
 * Turns text into a printable token that only the same password can turn back into text. The
 * password and a random 16-byte salt go through PBKDF2-HMAC-SHA256 to make a 256-bit AES key.
 * AES-GCM with a random 12-byte nonce then seals the UTF-8 bytes and authenticates the prefix as
 * additional data. The token is the prefix followed by unpadded URL-safe Base64 of salt, nonce and
 * ciphertext-plus-tag, and decrypt splits it at the same offsets. Key and plaintext arrays are
 * zeroed in finally blocks once used.
 */
package com.calderix.viceqr

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object QrCrypto {
    const val PREFIX = "VICEQR:1:"
    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16
    private const val ITERATIONS = 600_000
    const val MAX_PLAIN_BYTES = 2_000
    const val MAX_SECRET_BYTES = 1_600
    private val random = SecureRandom()

    /**
     * This matches any version after "VICEQR:", while decrypt accepts only PREFIX, so other
     * versions are detected here but rejected by decrypt with the unsupported-version message.
     */
    fun isProtected(text: String) = text.startsWith("VICEQR:")

    fun encrypt(text: String, password: String): String {
        require(password.isNotBlank()) { "Enter a key containing more than spaces." }
        val plain = text.toByteArray(Charsets.UTF_8)
        // The limit counts bytes, not characters: 800 two-byte characters already reach 1,600. At
        // the limit, packed is 16+12+1,600+16 = 1,644 bytes, which is 2,192 Base64 characters, or
        // 2,201 with the prefix, under decrypt's 2,300 cap.
        require(plain.size <= MAX_SECRET_BYTES) {
            "Encrypted messages can contain up to 1,600 UTF-8 bytes."
        }
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val key = derive(password, salt)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BYTES * 8, nonce),
            )
            // The prefix is authenticated but not encrypted, so a token whose prefix was changed
            // fails the tag check on decrypt.
            cipher.updateAAD(PREFIX.toByteArray(Charsets.US_ASCII))
            // doFinal appends the 16-byte tag to the ciphertext, so packed is 44 bytes longer than
            // the plaintext.
            val packed = salt + nonce + cipher.doFinal(plain)
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(packed)
        } finally {
            key.fill(0)
            plain.fill(0)
        }
    }

    fun decrypt(payload: String, password: String): String {
        require(payload.startsWith(PREFIX)) { "This protected QR version is not supported." }
        // Capping the length first bounds the regex and decode work on oversized input.
        require(payload.length <= 2_300) { "Invalid protected QR code." }
        require(password.isNotEmpty()) { "Enter the decoding key." }
        val encoded = payload.removePrefix(PREFIX)
        // The plus rejects an empty body, and padding or standard-alphabet characters such as '+'
        // and '/' fail here rather than in the decoder.
        require(encoded.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid protected QR code." }
        val packed = Base64.getUrlDecoder().decode(encoded)
        // The range runs from 44 bytes, which is an empty plaintext with only salt, nonce and tag,
        // up to the 1,644 bytes that encrypt can produce.
        require(packed.size in (SALT_BYTES + NONCE_BYTES + TAG_BYTES)..(SALT_BYTES + NONCE_BYTES + MAX_SECRET_BYTES + TAG_BYTES)) {
            "Invalid protected QR code."
        }
        val salt = packed.copyOfRange(0, SALT_BYTES)
        val nonce = packed.copyOfRange(SALT_BYTES, SALT_BYTES + NONCE_BYTES)
        val ciphertext = packed.copyOfRange(SALT_BYTES + NONCE_BYTES, packed.size)
        val key = derive(password, salt)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BYTES * 8, nonce),
            )
            cipher.updateAAD(PREFIX.toByteArray(Charsets.US_ASCII))
            // A wrong password or an altered token makes the tag check fail, and doFinal throws
            // instead of returning bytes.
            val plain = cipher.doFinal(ciphertext)
            try {
                return String(plain, Charsets.UTF_8)
            } finally {
                plain.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        val chars = password.toCharArray()
        // The iteration count makes each guess costly, and 256 is the key length in bits, which
        // selects AES-256.
        val spec = PBEKeySpec(chars, salt, ITERATIONS, 256)
        // chars is wiped as soon as the spec is built, and the spec's password is cleared in
        // finally whether or not derivation succeeds.
        chars.fill('\u0000')
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
