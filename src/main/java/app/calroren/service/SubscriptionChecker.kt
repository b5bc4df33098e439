/*
 * Keeps the relay account answer in a state flow that is loaded from the JSON file at construction
 * and written back on every save. check reads the token and server from the settings and resets
 * the state when no token is set. It skips unless forced or six hours have passed since the last
 * successful check, and otherwise asks the relay client. A success updates the account, host, both
 * times and the stopped flag. A failure records only triedAt, so stopped keeps its last value.
 */
package app.calroren.service

import app.calroren.core.link.Subscription
import app.calroren.core.link.SubscriptionLevel
import app.calroren.data.SettingsStore
import app.calroren.link.RelayClient
import java.io.File
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Asks the relay whether this phone's account is paid, and keeps the answer in [file]. */
class SubscriptionChecker(private val file: File, private val settings: SettingsStore, private val client: RelayClient) {
    /**
     * Unknown keys in the file are ignored, and default values are written, so every field is
     * saved.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * A missing or unreadable file gives the default state.
     */
    private val mutableState = MutableStateFlow(load())

    val state: StateFlow<SubscriptionState> = mutableState.asStateFlow()

    /** Checks the account; without [force] at most once per six hours. A failed check keeps the last answer. */
    suspend fun check(force: Boolean = false) = withContext(Dispatchers.IO) {
        val s = settings.current()
        val token = s.relayToken
        if (token.isBlank()) {
            // A save happens only when the state isn't already the default, so a blank token
            // doesn't write on every round.
            if (mutableState.value != SubscriptionState()) save(SubscriptionState())
            return@withContext
        }
        val now = System.currentTimeMillis()
        val current = mutableState.value
        // checkedAt 2 h ago skips, while 7 h ago checks again. A negative gap, from a clock set
        // back, falls outside the range, so the check runs.
        if (!force && now - current.checkedAt in 0 until RECHECK_MS) return@withContext
        val next = try {
            val account = client.account(s.relayServer, token)
            current.copy(
                account = account,
                host = runCatching { URI(s.relayServer).host }.getOrNull() ?: s.relayServer,
                checkedAt = now,
                triedAt = now,
                stopped = Subscription.levelOf(account) is SubscriptionLevel.Stopped,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            current.copy(triedAt = now)
        }
        save(next)
    }

    private fun load(): SubscriptionState =
        runCatching { json.decodeFromString(SubscriptionState.serializer(), file.readText()) }.getOrNull() ?: SubscriptionState()

    private fun save(next: SubscriptionState) {
        // A failed write is ignored; the in-memory state still changes.
        runCatching { file.writeText(json.encodeToString(SubscriptionState.serializer(), next)) }
        mutableState.value = next
    }

    private companion object {
        const val RECHECK_MS = 6 * 60 * 60 * 1000L
    }
}
