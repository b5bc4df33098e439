package app.calroren.link

/** Where a pairing session stands, as the pairing screens draw it. */
sealed class PairingState {
    data object Preparing : PairingState()
    data class ShowCode(val qr: String) : PairingState()
    data class EnterCode(val peerName: String, val error: String?) : PairingState()
    /** Paired; on the owner side [code] is the six digits the counter's user types. */
    data class Done(val code: String? = null) : PairingState()
    data class Failed(val message: String) : PairingState()
}
