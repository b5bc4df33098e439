/*
 * Runs the counter's half of pairing. start() makes a fresh key pair and a random topic, puts both
 * with the relay URL and counter name into the QR JSON, and polls that topic each pollEveryMs for
 * the owner's hello. A hello gives the shared secret and moves the state to EnterCode.
 * submitCode() compares the typed digits with the code derived from that secret; on a match it
 * stores the pairing, stops polling and sends a "paired" message. The volatile secret and
 * ownerName are written by the polling coroutine and read by submitCode().
 */
package app.calroren.link

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.KeyPair
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * Counter side of pairing: shows a QR for the owner phone, waits for its hello on the
 * pair topic, then checks the six-digit code the user types.
 */
class CounterPairing(
    private val relayUrl: String,
    private val relayId: String,
    private val counterName: String,
    private val pairings: PairingStore,
    private val scope: CoroutineScope,
    private val client: RelayClient = RelayClient(),
    private val expireAfterMs: Long = 5 * 60_000L,
    private val pollEveryMs: Long = 1_000L,
) {
    private val _state = MutableStateFlow<PairingState>(PairingState.Preparing)
    val state: StateFlow<PairingState> = _state.asStateFlow()
    /**
     * A blank relay id becomes null, so the polls and the stored pairing carry no token.
     */
    private val token = relayId.ifBlank { null }
    private var job: Job? = null
    @Volatile private var secret: ByteArray? = null
    @Volatile private var ownerName = ""

    /** Makes the QR and polls for the owner's hello until done or expired. */
    fun start() {
        job = scope.launch {
            // run() loops until cancelled, so null here means only that the time ran out; a cancel
            // throws out instead and skips the expiry message.
            val finished = withTimeoutOrNull(expireAfterMs) { run() }
            if (finished == null && _state.value !is PairingState.Done) {
                _state.value = PairingState.Failed("The code expired. A new one is on its way.")
            }
        }
    }

    /** Stops the session. */
    fun cancel() {
        job?.cancel()
    }

    /** Checks the code typed on the counter; on a match both keys are stored and the owner is told. */
    fun submitCode(code: String) {
        // Until a hello has arrived there is no secret, so typed codes are ignored.
        val s = secret ?: return
        if (_state.value !is PairingState.EnterCode) return
        // Both sides derive the code from the same ECDH secret, so the digits match only when the
        // owner agreed its key with this counter's QR key.
        if (code.trim() != PairingCrypto.code(s)) {
            _state.value = PairingState.EnterCode(ownerName, "That code doesn't match. Check the code on $ownerName.")
            return
        }
        val pairing = Pairing(
            id = UUID.randomUUID().toString(),
            side = PairingSide.COUNTER,
            peerName = ownerName,
            server = relayUrl,
            token = token,
            topic = PairingCrypto.dataTopic(s),
            key = Base64.getEncoder().encodeToString(PairingCrypto.pairKey(s)),
            createdAt = System.currentTimeMillis(),
        )
        pairings.add(pairing)
        // Polling stops before Done is set; onHello also checks for Done, so a late hello cannot
        // undo the pairing.
        job?.cancel()
        _state.value = PairingState.Done()
        // Sent on the scope without waiting; sendPaired records a failure on the stored pairing
        // rather than in this state.
        scope.launch { pairings.sendPaired(client, pairing, "paired", buildJsonObject { put("name", counterName) }) }
    }

    private suspend fun run(): Unit {
        val keys = PairingCrypto.newKeyPair()
        // The topic is "k" followed by 32 hex characters from 16 random bytes, for example
        // "k0a1f…".
        val topic = "k" + ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val qr = buildJsonObject {
            put("v", 1)
            put("server", relayUrl)
            put("topic", topic)
            put("name", counterName)
            put("pub", PairingCrypto.publicKeyBase64(keys))
        }.toString()
        _state.value = PairingState.ShowCode(qr)
        var since: String? = null
        while (true) {
            try {
                for (m in client.poll(relayUrl, topic, token, since)) {
                    // Advancing since means the next poll asks only for newer messages; the first
                    // poll, with null, asks for all of them.
                    since = m.id
                    // Each valid hello overwrites the secret and the owner name, so the latest one
                    // wins.
                    onHello(keys, m.message)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The relay may be briefly unreachable: poll again until the code expires.
            }
            delay(pollEveryMs)
        }
    }

    private fun onHello(keys: KeyPair, text: String) {
        if (_state.value is PairingState.Done) return
        // Malformed JSON, a missing "pub" or a bad key is swallowed; a message of another type
        // returns early without changing anything.
        runCatching {
            val hello = Json.parseToJsonElement(text).jsonObject
            if (hello["type"]?.jsonPrimitive?.content != "hello") return
            val s = PairingCrypto.sharedSecret(keys, hello.getValue("pub").jsonPrimitive.content)
            val name = hello["name"]?.jsonPrimitive?.content.orEmpty().ifBlank { "the owner phone" }
            ownerName = name
            secret = s
            _state.value = PairingState.EnterCode(name, null)
        }
    }
}
