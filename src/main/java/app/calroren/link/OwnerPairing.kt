/*
 * Runs the owner's half of pairing from the text scanned off a counter's QR. start() parses that
 * text, agrees a secret between a new key pair and the counter's public key, and publishes a hello
 * with the owner's public key and name to the counter's topic. The pairing is stored with a data
 * topic and key derived from the secret. Done then carries the six-digit code, and onChange is
 * called. A bad QR or a relay error ends in Failed instead.
 */
package app.calroren.link

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.UUID

/**
 * Owner side of pairing: reads the counter's scanned QR, agrees a key with it through the
 * relay and stores the pairing; [PairingState.Done] carries the code the counter's user types.
 */
class OwnerPairing(
    private val raw: String,
    private val ownerName: String,
    private val ownerId: String?,
    private val relayUrl: String,
    private val pairings: PairingStore,
    private val scope: CoroutineScope,
    private val onChange: () -> Unit,
    private val client: RelayClient = RelayClient(),
) {
    private val _state = MutableStateFlow<PairingState>(PairingState.Preparing)
    val state: StateFlow<PairingState> = _state.asStateFlow()
    private var job: Job? = null

    private class CounterQr(val server: String, val topic: String, val name: String, val pub: String)

    /** Runs the session in the scope. */
    fun start() {
        job = scope.launch {
            val keys = PairingCrypto.newKeyPair()
            val qr = parse(raw)
            // A malformed public key makes sharedSecret throw, which becomes null and leads to the
            // failure below.
            val secret = qr?.let { runCatching { PairingCrypto.sharedSecret(keys, it.pub) }.getOrNull() }
            if (qr == null || secret == null) {
                _state.value = PairingState.Failed("This is not a counter's pairing code.")
                return@launch
            }
            try {
                val hello = buildJsonObject {
                    put("type", "hello")
                    put("pub", PairingCrypto.publicKeyBase64(keys))
                    put("name", ownerName)
                }.toString()
                // The hello is published before the pairing is stored, so a relay error leaves
                // nothing stored.
                client.publish(qr.server, qr.topic, ownerId, hello)
                pairings.add(
                    Pairing(
                        id = UUID.randomUUID().toString(),
                        side = PairingSide.OWNER,
                        peerName = qr.name,
                        server = qr.server,
                        token = ownerId,
                        topic = PairingCrypto.dataTopic(secret),
                        key = Base64.getEncoder().encodeToString(PairingCrypto.pairKey(secret)),
                        createdAt = System.currentTimeMillis(),
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Falls back to the exception's class name when it has no message.
                _state.value = PairingState.Failed("Could not reach the relay: ${e.message ?: e.javaClass.simpleName}")
                return@launch
            }
            // The counter derives the same digits from its copy of the secret and asks its user to
            // type them.
            _state.value = PairingState.Done(PairingCrypto.code(secret))
            onChange()
        }
    }

    /** Stops the session. */
    fun cancel() {
        job?.cancel()
    }

    private fun parse(text: String): CounterQr? = runCatching {
        val o = Json.parseToJsonElement(text.trim()).jsonObject
        // A missing "v", "topic" or "pub" throws inside runCatching and gives null; a version
        // other than 1 returns null directly.
        if (o.getValue("v").jsonPrimitive.int != 1) return null
        // A missing or blank server falls back to this phone's relay URL.
        val server = o["server"]?.jsonPrimitive?.content.orEmpty().ifBlank { relayUrl }
        val topic = o.getValue("topic").jsonPrimitive.content
        val pub = o.getValue("pub").jsonPrimitive.content
        // An address that is not https is rejected here, because RelayClient refuses it anyway.
        if (!server.startsWith("https://") || topic.isBlank() || pub.isBlank()) return null
        // A blank or missing name shows as "Counter".
        CounterQr(server, topic, o["name"]?.jsonPrimitive?.content.orEmpty().ifBlank { "Counter" }, pub)
    }.getOrNull()
}
