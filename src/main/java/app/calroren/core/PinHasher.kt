/*
 * Hashes and checks PINs with PBKDF2-HMAC-SHA256. hash stores the algorithm tag, iteration count,
 * a 16-byte random salt and a 256-bit key in one dollar-separated string. verify splits that
 * string and recomputes the key with the stored count and salt, so older hashes still verify if
 * ITERATIONS changes.
 */
package app.calroren.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Salted PIN hashes; the PIN itself is never stored. */
object PinHasher {
    private const val ITERATIONS = 20_000

    /** 4 to 12 digits. */
    fun isValidPin(pin: String): Boolean = pin.length in 4..12 && pin.all { it in '0'..'9' }

    /** "pbkdf2$<iterations>$<salt>$<hash>", a fresh random salt each time. */
    fun hash(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val b64 = Base64.getEncoder()
        return listOf("pbkdf2", "$ITERATIONS", b64.encodeToString(salt), b64.encodeToString(derive(pin, salt, ITERATIONS)))
            .joinToString("\$")
    }

    /** True when [pin] gives the [stored] hash. */
    fun verify(pin: String, stored: String): Boolean {
        val parts = stored.split('$')
        // Any other layout returns false instead of throwing.
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        // A bad count or bad Base64 throws inside here and becomes false.
        return runCatching {
            val iterations = parts[1].toInt()
            val salt = Base64.getDecoder().decode(parts[2])
            val expected = Base64.getDecoder().decode(parts[3])
            // isEqual's running time doesn't depend on where the bytes first differ.
            MessageDigest.isEqual(derive(pin, salt, iterations), expected)
        }.getOrDefault(false)
    }

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Wipes the spec's copy of the PIN characters, even when derivation throws.
            spec.clearPassword()
        }
    }
}
