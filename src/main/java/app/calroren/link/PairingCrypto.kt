package app.calroren.link

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Key agreement (EC P-256), the pairing code, the data topic and AES-GCM for paired messages. */
object PairingCrypto {
    private val random = SecureRandom()

    /** A fresh P-256 key pair. */
    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The public key (X.509 encoding) in base64. */
    fun publicKeyBase64(kp: KeyPair): String = Base64.getEncoder().encodeToString(kp.public.encoded)

    /** The ECDH secret between [own] and the peer's base64 public key. */
    fun sharedSecret(own: KeyPair, peerPublicBase64: String): ByteArray {
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(peerPublicBase64)))
        return KeyAgreement.getInstance("ECDH").run {
            init(own.private)
            doPhase(peer, true)
            generateSecret()
        }
    }

    /** The pair's AES key. */
    fun pairKey(secret: ByteArray): ByteArray = sha256("key", secret)

    /** The six-digit code both sides show or ask for. */
    fun code(secret: ByteArray): String {
        val n = (ByteBuffer.wrap(sha256("code", secret)).int.toLong() and 0xffffffffL) % 1_000_000
        return n.toString().padStart(6, '0')
    }

    /** The relay topic the pair's messages go to. */
    fun dataTopic(secret: ByteArray): String =
        "p" + sha256("topic", secret).take(16).joinToString("") { "%02x".format(it) }

    /** base64(12-byte nonce + AES-GCM ciphertext) of [plain]. */
    fun encrypt(key: ByteArray, plain: String): String {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain.toByteArray()))
    }

    /** Opens what [encrypt] sealed; throws when the key or the text is wrong. */
    fun decrypt(key: ByteArray, sealed: String): String {
        val bytes = Base64.getDecoder().decode(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    private fun sha256(label: String, secret: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(label.toByteArray() + secret)
}
