package app.calroren.ui

import app.calroren.core.PayMvQr

/** Semantic state of a status line or banner, declared most severe first so issues sort by it. */
enum class Tone { Error, Warning, Neutral, Ok }

/** Look of an [AppButton]. */
enum class ButtonStyle { Primary, Secondary, Quiet, Destructive }

/** Setup wizard steps; each role's list picks from these. */
enum class Step { WELCOME, ACCESS, BATTERY, BANKS, SHOP, VOICE, PIN, PAIR }

/** Stages of setting a PIN: the current one, the new one, and the new one again. */
enum class PinStep { CURRENT, NEW, REPEAT }

/** Owner screens the home and settings pages navigate to. */
enum class OwnerDest { HOME, DEVICES, DISPLAY, SETTINGS, DIAGNOSTICS, PAYMENTS, CHECK_INS, SUPPORT, KEEP_RUNNING, CHANGE_PIN, VOICE, ANNOUNCE, RULES }

/** A problem shown as a banner on the owner home, with its fix. */
data class Issue(
    val label: String,
    val tone: Tone = Tone.Error,
    val action: String? = "Fix",
    val title: String? = null,
    val onFix: (() -> Unit)? = null,
)

/** A paired counter as listed on the devices page. */
data class CounterDevice(val id: String, val name: String, val status: String, val statusTone: Tone)

/** The counter display's editable lines; equality tells unsent edits. */
data class DisplayEdits(val welcome: String, val greeting: String, val showNames: Boolean)

/** One payment QR with the name, number and bank label shown beside it. */
data class QrSlot(val qr: PayMvQr, val name: String, val number: String, val shownBank: String)

/** A bank that can be read, with an optional note and the bank it stands in for. */
data class BankOption(val id: String, val name: String, val note: String?, val replaces: String?)

/** A payment as a list row: amount, time and a detail line. */
data class PaymentRow(val amount: String, val time: String, val detail: String)
