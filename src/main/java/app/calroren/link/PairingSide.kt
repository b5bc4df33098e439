package app.calroren.link

import kotlinx.serialization.Serializable

/** Which end of a pairing this device is: the owner phone or a counter device. */
@Serializable
enum class PairingSide { OWNER, COUNTER }
