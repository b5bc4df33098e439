/*
 * Holds one pairing's serializable state (peer, server, topic, base64 key, next sequence number,
 * and delivery, error and heartbeat records), with the key decoded only when read.
 */
package app.calroren.link

import android.util.Base64
import app.calroren.core.link.OwnerStatus
import kotlinx.serialization.Serializable

@Serializable
data class Pairing(
    val id: String,
    val side: PairingSide,
    val peerName: String,
    val server: String,
    val token: String? = null,
    val topic: String,
    val key: String,                // base64-encoded key
    val createdAt: Long,
    val nextSeq: Long = 1,
    val lastDeliveredAt: Long = 0,
    val lastError: String? = null,
    val lastEventId: String? = null,
    val lastHeartbeatAt: Long = 0,
    val ownerStatus: OwnerStatus? = null,
) {
    /**
     * Decodes again on every access; a malformed key makes Base64.decode throw
     * IllegalArgumentException.
     */
    val keyBytes: ByteArray get() = Base64.decode(key, Base64.NO_WRAP)
}
