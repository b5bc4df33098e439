package app.calroren.core

/** A shop's payment QR code: its text and the account it pays into. */
data class PayMvQr(val payload: String, val accountName: String, val accountNumber: String?, val bankLabel: String)

/** Reads payment QR codes in the EMV merchant-presented layout. */
object PayMvQrParser {
    private const val NOT_PAYMENT = "This isn't a payment QR code."
    private val BANKS = mapOf("MALBMVMV" to "BML", "MADBMVMV" to "MIB")

    /** Parses [payload]; throws IllegalArgumentException with a message for the user when it is no usable payment QR. */
    fun parse(payload: String): PayMvQr {
        val text = payload.trim()
        require(text.startsWith("000201") && text.length >= 14 && text.substring(text.length - 8, text.length - 4) == "6304") { NOT_PAYMENT }
        require(crc16(text.substring(0, text.length - 4)).equals(text.takeLast(4), ignoreCase = true)) {
            "This QR code is damaged (checksum doesn't match)."
        }
        val fields = fields(text) ?: throw IllegalArgumentException(NOT_PAYMENT)
        val name = fields["59"]?.trim().orEmpty()
        require(name.isNotEmpty()) { "This QR has no account name." }
        val account = fields.filterKeys { it.toInt() in 26..51 }.values
            .mapNotNull { fields(it) }
            .firstOrNull { it.containsKey("01") || it.containsKey("02") }
        val bankId = account?.get("01")?.trim().orEmpty()
        return PayMvQr(
            payload = text,
            accountName = name,
            accountNumber = account?.get("02")?.trim()?.ifEmpty { null },
            bankLabel = BANKS[bankId.uppercase()] ?: bankId,
        )
    }

    /** CRC-16/CCITT-FALSE of [text] as four upper-case hex digits. */
    private fun crc16(text: String): String {
        var crc = 0xFFFF
        for (b in text.toByteArray(Charsets.UTF_8)) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return "%04X".format(crc)
    }

    /** Id-length-value fields (first one wins on a repeated id), or null when the text doesn't split into them. */
    private fun fields(text: String): Map<String, String>? {
        val out = LinkedHashMap<String, String>()
        var i = 0
        while (i < text.length) {
            if (i + 4 > text.length || text.substring(i, i + 4).any { it !in '0'..'9' }) return null
            val id = text.substring(i, i + 2)
            val len = text.substring(i + 2, i + 4).toInt()
            if (i + 4 + len > text.length) return null
            out.putIfAbsent(id, text.substring(i + 4, i + 4 + len))
            i += 4 + len
        }
        return out
    }
}
