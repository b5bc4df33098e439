package app.calroren.link

import android.content.Context
import app.calroren.core.PaymentEvent
import app.calroren.core.link.OwnerStatus
import app.calroren.data.AppSettings
import app.calroren.data.LogoStore
import app.calroren.data.SettingsStore
import app.calroren.service.ErrorLog
import app.calroren.service.PaymentListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.Base64

/** What a counter's display shows: the shop's QRs with their account details, the lines and the logo version. */
@Serializable
data class DisplayConfig(
    val qr: String = "",
    val name: String = "",
    val number: String = "",
    val bank: String = "",
    val qr2: String = "",
    val name2: String = "",
    val number2: String = "",
    val bank2: String = "",
    val welcome: String = "",
    val greeting: String = "",
    val showNames: Boolean = false,
    val logoVersion: Long = 0,
)

/**
 * Publishes one paired message (type, sequence number, time, then [fields]) to [p], encrypted, and
 * records the delivery or the error on it; returns the error text, or null when sent.
 */
internal fun PairingStore.sendPaired(client: RelayClient, p: Pairing, type: String, fields: JsonObject): String? {
    val now = System.currentTimeMillis()
    return try {
        val body = buildJsonObject {
            put("type", type)
            put("seq", p.nextSeq)
            put("at", now)
            fields.forEach { (k, v) -> put(k, v) }
        }.toString()
        client.publish(p.server, p.topic, p.token, PairingCrypto.encrypt(p.keyBytes, body))
        update(p.id) { it.copy(nextSeq = it.nextSeq + 1, lastDeliveredAt = now, lastError = null) }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val message = (e.message ?: e.javaClass.simpleName).take(120)
        runCatching { update(p.id) { it.copy(lastError = message) } }
        message
    }
}

/** Sends the owner's payments, QRs, display lines, logo and check-ins to its paired counters, encrypted. */
class RelayLink(
    private val context: Context,
    private val pairings: PairingStore,
    private val settings: SettingsStore,
    private val logos: LogoStore,
    private val client: RelayClient,
) {
    private val json = Json { encodeDefaults = true }
    private val sending = Mutex()

    /** True when this phone is the owner of at least one counter. */
    fun hasCounters(): Boolean = pairings.pairings.value.any { it.side == PairingSide.OWNER }

    /** The display settings counters get, taken from the owner's settings. */
    fun displayConfigOf(settings: AppSettings): DisplayConfig = DisplayConfig(
        qr = settings.ownerQrPayload,
        name = settings.ownerAccountName,
        number = settings.ownerAccountNumber,
        bank = settings.ownerBankLabel,
        qr2 = settings.ownerQr2Payload,
        name2 = settings.ownerAccountName2,
        number2 = settings.ownerAccountNumber2,
        bank2 = settings.ownerBankLabel2,
        welcome = settings.welcomeText,
        greeting = settings.greetingText,
        showNames = settings.displayShowNames,
        logoVersion = settings.ownerLogoVersion,
    )

    /** Sends the display config to every counter. */
    suspend fun sendDisplayConfig(config: DisplayConfig) = sendAll("display") { displayFields(config) }

    /** Sends the primary payment QR to every counter. */
    suspend fun sendQr(payload: String) = sendAll("qr") { qrFields(payload) }

    /** Sends a received payment to every counter. */
    suspend fun sendPayment(event: PaymentEvent) = sendAll("payment") {
        buildJsonObject {
            put("amountMinor", event.amountMinor)
            put("currency", event.currency)
            put("sender", event.sender)
            put("bankId", event.bankId)
            put("at", event.postedAt)
        }
    }

    /** The current logo (base64) or, when there is none, a removal notice. */
    suspend fun sendLogo() = sendAll("logo") { logoFields() }

    /** Tells the counters the owner phone is alive and whether it is reading notifications. */
    suspend fun sendCheckIn() = sendAll("checkin") {
        json.encodeToJsonElement(OwnerStatus.serializer(), OwnerStatus(listening = PaymentListener.connected.value, at = System.currentTimeMillis())).jsonObject
    }

    /** Sends the QR, the display config and the logo again to one counter; false when a send failed. */
    suspend fun resend(id: String): Boolean = withContext(Dispatchers.IO) {
        sending.withLock {
            val s = settings.current()
            var ok = true
            if (s.ownerQrPayload.isNotBlank()) ok = send(id, null, "qr", qrFields(s.ownerQrPayload))
            if (ok) ok = send(id, null, "display", displayFields(displayConfigOf(s)))
            if (ok) ok = send(id, null, "logo", logoFields())
            ok
        }
    }

    /** Tells one counter it has been unpaired. */
    suspend fun sendUnpair(pairing: Pairing) {
        withContext(Dispatchers.IO) { sending.withLock { send(pairing.id, pairing, "unpair", JsonObject(emptyMap())) } }
    }

    private fun qrFields(payload: String) = buildJsonObject { put("payload", payload) }

    private fun displayFields(config: DisplayConfig) = json.encodeToJsonElement(DisplayConfig.serializer(), config).jsonObject

    private fun logoFields(): JsonObject {
        val bytes = logos.ownerLogo()
        return buildJsonObject {
            put("version", settings.current().ownerLogoVersion)
            if (bytes != null) put("data", Base64.getEncoder().encodeToString(bytes)) else put("removed", true)
        }
    }

    private suspend fun sendAll(type: String, fields: () -> JsonObject) {
        withContext(Dispatchers.IO) {
            sending.withLock {
                val owners = pairings.pairings.value.filter { it.side == PairingSide.OWNER }
                if (owners.isEmpty()) return@withLock
                val body = runCatching(fields).getOrElse { e ->
                    ErrorLog.record(context, "Could not prepare the $type message: ${e.message}")
                    return@withLock
                }
                for (p in owners) send(p.id, p, type, body)
            }
        }
    }

    /** Publishes one message to the pairing [id] (or [fallback] when it is no longer stored) and records the outcome. */
    private fun send(id: String, fallback: Pairing?, type: String, fields: JsonObject): Boolean {
        val p = pairings.pairings.value.find { it.id == id } ?: fallback ?: return false
        val error = pairings.sendPaired(client, p, type, fields) ?: return true
        runCatching { ErrorLog.record(context, "Send to ${p.peerName} failed: $error") }
        return false
    }
}
