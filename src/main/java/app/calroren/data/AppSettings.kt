package app.calroren.data

import app.calroren.core.AccountFilter
import app.calroren.core.TimeWindow
import app.calroren.core.VoiceLanguage
import app.calroren.core.link.CheckIn
import kotlinx.serialization.Serializable

/**
 * Everything the user configures.
 */
@Serializable
data class AppSettings(
    val setupDone: Boolean = false,
    val role: Role = Role.STANDALONE,
    val speakLocally: Boolean = false,
    val deviceName: String = "",

    // Relay server URL and its access token.
    val relayServer: String = DEFAULT_RELAY,
    val relayToken: String = "",

    // Shop / support details.
    val shopName: String = "",
    val supportPhone: String = "",
    val supportId: String = "",
    val supportSecret: String = "",
    // Time of the last support reply, and whether it is still unread.
    val supportLastReplyAt: Long = 0,
    val supportUnread: Boolean = false,

    // Which senders we listen to.
    val enabledBanks: Set<String> = setOf("bml", "mib"),

    val language: VoiceLanguage = VoiceLanguage.ENGLISH,
    val speakSender: Boolean = false,
    val chime: Boolean = true,
    val volume: Float = 1.0f,
    // TTS speed.
    val speechRate: Float = 0.9f,

    val minAmountMinor: Long = 0,
    val repeatAboveMinor: Long = 0,
    val quietHoursEnabled: Boolean = false,
    val quietStart: Int = 22 * 60,  // minutes past midnight
    val quietEnd: Int = 7 * 60,

    val readRawFallback: Boolean = false,

    // Voice capture — OFF by default.
    val recordSamples: Boolean = false,
    // One-time migration flag: set once legacy samples have been cleared.
    val legacySamplesCleared: Boolean = false,

    // Owner PIN hash. Empty means no PIN set yet.
    val pinHash: String = "",
    val pinFailures: Int = 0,
    val pinLockedUntil: Long = 0,
    // Lockout end measured since boot, and the boot it was recorded in.
    val pinLockedUntilSinceBoot: Long = 0,
    val pinLockedBoot: Int = 0,
    // Bank app package -> trusted signing certificate.
    val trustedBankCerts: Map<String, String> = emptyMap(),

    // Set once the "keep us running" walkthrough has been seen.
    val keepRunningConfirmed: Boolean = false,

    // Check-in interval, in minutes.
    val checkInMinutes: Int = 1,

    // Heartbeat alerts. OFF by default.
    val heartbeatEnabled: Boolean = false,

    // Owner's trading hours, in minutes past midnight. Default 08:00–22:00.
    val openStart: Int = 8 * 60,
    val openEnd: Int = 22 * 60,

    // Hours of silence inside trading hours before an alert.
    val silenceHours: Int = 3,

    // Rules link — blank unless the shop sets one.
    val rulesUrl: String = "",

    // The shop's own QR codes and the account details they carry:
    // the first is the primary, the second is optional.
    val ownerQrPayload: String = "",
    val ownerAccountName: String = "",
    val ownerAccountNumber: String = "",
    val ownerBankLabel: String = "",
    val ownerQr2Payload: String = "",
    val ownerAccountName2: String = "",
    val ownerAccountNumber2: String = "",
    val ownerBankLabel2: String = "",

    // Which accounts get announced. True = all; false = only [announceAccounts].
    val announceAllAccounts: Boolean = false,
    val announceAccounts: List<String> = emptyList(),

    // Last-received display QR contents from the owner.
    val displaySentAt: Long = 0,
    val displayAccountName: String = "",
    val displayAccountNumber: String = "",
    val displayBankLabel: String = "",
    val displayQr2Payload: String = "",
    val displayAccountName2: String = "",
    val displayAccountNumber2: String = "",
    val displayBankLabel2: String = "",
    // Logo versions.
    val ownerLogoVersion: Long = 0,
    val displayLogoVersion: Long = 0,
    val displayQrPayload: String = "",
    val displayQrUpdatedAt: Long = 0,

    // Thank-you line and welcome line on the display.
    val greetingText: String = DEFAULT_GREETING,
    val welcomeText: String = DEFAULT_WELCOME,
    // Whether account holder names are shown on the display.
    val displayShowNames: Boolean = false,
) {
    // With the defaults this is 1320 to 420, a window whose start is later than its end.
    val quietHours: TimeWindow
        get() = TimeWindow(quietStart, quietEnd)

    // Multiplying by 60_000L keeps the arithmetic in Long, so large minute counts cannot overflow
    // Int. The default of 1 minute gives 60_000 ms, and the result is always passed through
    // CheckIn.clamp, so the stored minutes may differ from the interval actually used.
    val checkInEveryMs: Long
        get() = CheckIn.clamp(checkInMinutes * 60_000L)

    // Rebuilt on every read from the stored minutes; the defaults give 480 to 1320.
    val openingHours: TimeWindow
        get() = TimeWindow(openStart, openEnd)

    /**
     * The accounts we may announce payments for. Empty means every account;
     * otherwise the valid configured accounts, falling back to the QR accounts.
     */
    val accountsToAnnounce: List<String>
        get() =
            if (announceAllAccounts) emptyList()
            else if (announceAccounts.any(AccountFilter::isValid)) {
                // Invalid entries are dropped and the rest normalized. Unlike qrAccounts,
                // duplicates are not removed here.
                announceAccounts.filter(AccountFilter::isValid).map(AccountFilter::normalize)
            } else {
                // Reached when no configured entry is valid, including an empty list. If the QR
                // accounts are also empty, the result is empty, which means every account is
                // announced.
                qrAccounts
            }

    /** True when the shop has a second QR. */
    val hasTwoQrs: Boolean
        get() = ownerQr2Payload.isNotBlank()

    // The second account number counts only while a second QR payload is set, so a leftover number
    // from a removed QR is ignored. distinct() runs after normalizing, so the same account on both
    // QRs appears once.
    val qrAccounts: List<String>
        get() = listOf(
            ownerAccountNumber,
            if (ownerQr2Payload.isBlank()) "" else ownerAccountNumber2,
        ).filter(AccountFilter::isValid).map(AccountFilter::normalize).distinct()

    companion object {
        const val DEFAULT_GREETING = "Thank you!\n\u079d\u07aa\u0786\u07aa\u0783\u07a8\u0787\u07b0\u0794\u07a7"
        const val DEFAULT_WELCOME = "Welcome!\n\u0789\u07a6\u0783\u07aa\u0799\u07a6\u0784\u07a7"
        // The old default relay.
        const val OLD_DEFAULT_RELAY = "https://ntfy.sh"
        const val DEFAULT_RELAY = "https://push-server.example"
    }
}
