/*
 * Queues spoken announcements for the phone's text-to-speech engine and plays them on the alarm
 * stream at the volume the settings give. announce builds the payment sentence, and say and test
 * use the same enqueue path. Until the engine reports its start, requests wait in pending. onInit
 * then plays them in order or, on failure, logs the error, publishes a problem text and drops
 * them. enqueue and onInit are synchronized on the instance, so a request can't fall between the
 * ready check and the flush.
 */
package app.calroren.service

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import app.calroren.core.Money
import app.calroren.core.PaymentEvent
import app.calroren.data.AppSettings
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Speaks payments on the alarm stream with the phone's text-to-speech voice. */
class Announcer(private val context: Context) {

    /** The Dhivehi clips the voice needs that the app's assets lack; while any is missing Dhivehi falls back to English. */
    val missingDhivehiClips: List<String> by lazy {
        // The "dv" asset folder is listed once, on first use; a failing or absent listing counts
        // as an empty folder, which reports every clip missing.
        val present = runCatching { context.assets.list("dv")?.toSet() }.getOrNull().orEmpty()
        // Asset listings give bare file names, so the "dv/" prefix is stripped before comparing.
        DHIVEHI_CLIPS.filter { it.removePrefix("dv/") !in present }
    }

    private val _problem = MutableStateFlow<String?>(null)

    /** Why the voice can't speak, shown on the voice page with a fix; null while it works. */
    val problem: StateFlow<String?> = _problem

    /**
     * Each utterance keeps the settings in force when it was requested, so queued ones play with
     * those values rather than later ones.
     */
    private class Utterance(val texts: List<String>, val settings: AppSettings)

    private var tts: TextToSpeech? = null
    private var ready = false
    private val pending = mutableListOf<Utterance>()
    /**
     * Shared by chime and speech IDs so every ID is distinct; play only runs inside the
     * synchronized enqueue or onInit.
     */
    private var nextId = 0

    /** Announces a payment: "Received 150 rufiyaa 50 laari from Ahmed Ali". */
    fun announce(event: PaymentEvent, settings: AppSettings) {
        // With 15_050 minor units of MVR this gives "Received 150 rufiyaa 50 laari". A sender is
        // added only when speakSender is on and the sender is not blank.
        val text = "Received " + amountWords(event.amountMinor, event.currency) +
            (event.sender?.takeIf { settings.speakSender && it.isNotBlank() }?.let { " from " + titleCase(it) } ?: "")
        // A threshold of 0 or less turns repetition off; otherwise amounts at or above it are
        // queued twice.
        val twice = settings.repeatAboveMinor > 0 && event.amountMinor >= settings.repeatAboveMinor
        enqueue(Utterance(if (twice) listOf(text, text) else listOf(text), settings))
    }

    /** Speaks any text with the announcement voice (tests and warnings). */
    fun say(text: String, settings: AppSettings) = enqueue(Utterance(listOf(text), settings))

    /** A sample announcement with the current settings. */
    fun test(settings: AppSettings) =
        announce(PaymentEvent("test", 15_050, "MVR", "Ahmed Ali", null, System.currentTimeMillis(), false), settings)

    @Synchronized
    private fun enqueue(utterance: Utterance) {
        if (ready) {
            play(utterance)
            return
        }
        pending += utterance
        // Only the first waiting request creates the engine, and later ones wait for the same
        // callback. After a failed start tts is null again, so the next request tries a new
        // engine.
        if (tts == null) tts = TextToSpeech(context) { status -> onInit(status) }
    }

    @Synchronized
    private fun onInit(status: Int) {
        // A failed start discards the waiting requests rather than keeping them for a retry.
        if (status != TextToSpeech.SUCCESS) {
            ErrorLog.record(context, "The text-to-speech voice did not start (status $status)")
            _problem.value = "The phone's text-to-speech voice didn't start"
            tts?.shutdown()
            tts = null
            pending.clear()
            return
        }
        ready = true
        _problem.value = null
        // If setLanguage throws, the result is null and no problem is shown. A missing or
        // unsupported English voice still leaves ready true, so speech is still attempted.
        val language = runCatching { tts?.setLanguage(Locale.ENGLISH) }.getOrNull()
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
            _problem.value = "The English voice isn't installed"
        }
        pending.forEach(::play)
        pending.clear()
    }

    private fun play(utterance: Utterance) {
        // Without an engine the utterance is dropped.
        val engine = tts ?: return
        val settings = utterance.settings
        val volume = settings.volume.coerceIn(0f, 1f)
        if (settings.chime) {
            runCatching {
                // ToneGenerator takes volume on a 0–100 scale, so 0.5 becomes 50. The generator is
                // released 600 ms later, after its 300 ms beep. Any failure to make the tone is
                // swallowed.
                val tone = ToneGenerator(AudioManager.STREAM_ALARM, (volume * 100).toInt())
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
                Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 600)
            }
            // 400 ms of queued silence holds the voice back until the beep has finished.
            engine.playSilentUtterance(400, TextToSpeech.QUEUE_ADD, "chime${nextId++}")
        }
        // The rate is set on the engine, not per utterance, so it also governs anything still
        // queued.
        engine.setSpeechRate(settings.speechRate)
        val params = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM)
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
        }
        // Dhivehi would play recorded clips; none ship, so every language is spoken in English.
        utterance.texts.forEach { engine.speak(it, TextToSpeech.QUEUE_ADD, params, "say${nextId++}") }
    }

    /**
     * Non-MVR currencies go to Money.format. For MVR, 15_000 gives "150 rufiyaa" with no laari
     * part, and 15_050 adds " 50 laari".
     */
    private fun amountWords(amountMinor: Long, currency: String): String {
        if (!currency.equals("MVR", ignoreCase = true)) return Money.format(amountMinor, currency)
        val laari = amountMinor % 100
        return "${amountMinor / 100} rufiyaa" + if (laari > 0) " $laari laari" else ""
    }

    /**
     * Lowercases and then capitalises each whitespace-separated word, so "ABC   TRADING" becomes
     * "Abc Trading".
     */
    private fun titleCase(name: String): String =
        name.trim().lowercase().split(Regex("\\s+")).joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }

    private companion object {
        /**
         * Seven words, the numbers 0 to 19 and the tens 20 to 90 make 35 clips, each named
         * "dv/<name>.ogg".
         */
        val DHIVEHI_CLIPS: List<String> =
            (listOf("received", "rufiyaa", "laari", "from", "check_bank_app", "hundred", "thousand") +
                (0..19).map { "$it" } + (20..90 step 10).map { "$it" }).map { "dv/$it.ogg" }
    }
}
