package app.calroren.ui

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import app.calroren.core.PinHasher
import app.calroren.data.AppSettings
import app.calroren.data.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The owner PIN lock. Every [TRIES] wrong PINs in a row start a pause (30 s, doubling each round,
 * at most 1 h), kept in the settings by wall clock and by time since boot so that neither a
 * restart nor a clock change lifts it.
 */
class AppLock(private val settings: SettingsStore, private val context: Context) {
    private val _locked = MutableStateFlow(settings.current().pinHash.isNotEmpty())

    /** True while a PIN is set and has not been entered since the last lock. */
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /** Locks again; does nothing while no PIN is set. */
    fun lock() {
        if (settings.current().pinHash.isNotEmpty()) _locked.value = true
    }

    /** Checks [pin]; during a pause answers [Result.LockedOut] without checking it. */
    @Synchronized
    fun unlock(pin: String): Result {
        val current = settings.current()
        if (current.pinHash.isEmpty()) {
            _locked.value = false
            return Result.Ok
        }
        val remaining = remainingMs(current)
        if (remaining > 0) return lockedOut(remaining)
        if (PinHasher.verify(pin, current.pinHash)) {
            settings.update { it.cleared() }
            _locked.value = false
            return Result.Ok
        }
        val failures = current.pinFailures + 1
        if (failures % TRIES != 0) {
            settings.update { it.copy(pinFailures = failures) }
            return Result.Wrong(TRIES - failures % TRIES)
        }
        val round = (failures / TRIES - 1).coerceIn(0, 7)
        val pause = (FIRST_PAUSE_MS shl round).coerceAtMost(MAX_PAUSE_MS)
        settings.update {
            it.copy(
                pinFailures = failures,
                pinLockedUntil = System.currentTimeMillis() + pause,
                pinLockedUntilSinceBoot = SystemClock.elapsedRealtime() + pause,
                pinLockedBoot = bootCount(),
            )
        }
        return lockedOut(pause)
    }

    /** Stores [pin] as the new PIN, clears wrong tries and pauses, and unlocks. */
    @Synchronized
    fun setPin(pin: String) {
        val hash = PinHasher.hash(pin)
        settings.update { it.cleared().copy(pinHash = hash) }
        _locked.value = false
    }

    private fun remainingMs(s: AppSettings): Long {
        val byClock = s.pinLockedUntil - System.currentTimeMillis()
        val sinceBoot = if (s.pinLockedBoot == bootCount()) s.pinLockedUntilSinceBoot - SystemClock.elapsedRealtime() else 0L
        return maxOf(byClock, sinceBoot).coerceIn(0L, MAX_PAUSE_MS)
    }

    private fun bootCount(): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

    private fun lockedOut(ms: Long) = Result.LockedOut(ms, (ms + 999) / 1000)

    private fun AppSettings.cleared() =
        copy(pinFailures = 0, pinLockedUntil = 0, pinLockedUntilSinceBoot = 0, pinLockedBoot = 0)

    sealed class Result {
        data object Ok : Result()
        data class Wrong(val triesBeforeLockout: Int) : Result()
        data class LockedOut(val retryAfterMs: Long, val retryAfterSeconds: Long) : Result()
    }

    private companion object {
        const val TRIES = 5
        const val FIRST_PAUSE_MS = 30_000L
        const val MAX_PAUSE_MS = 60 * 60_000L
    }
}
