package app.calroren.data

import android.content.Context
import app.calroren.core.Rules
import app.calroren.core.RulesFormat
import app.calroren.core.RulesState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The bank rules in use: the custom file when present and valid, else the bundled asset. */
class RulesStore(private val context: Context, private val settings: SettingsStore) {
    private val file = File(context.filesDir, FILE_NAME)
    private val _state = MutableStateFlow(
        runCatching { RulesState(RulesFormat.parse(file.readText()), isCustom = true) }
            .getOrElse { bundled() }
    )

    val state: StateFlow<RulesState> = _state.asStateFlow()

    /** Checks [text] and, when valid, stores it as the custom rules; a bad text changes nothing. */
    @Synchronized
    fun install(text: String): Result<Rules> = runCatching {
        val rules = RulesFormat.parse(text)
        file.writeText(text)
        _state.value = RulesState(rules, isCustom = true)
        rules
    }

    /** Drops the custom rules and goes back to the bundled ones. */
    @Synchronized
    fun resetToBundled() {
        file.delete()
        _state.value = bundled()
    }

    /** Downloads rules from [url] and installs them; returns the banner text ("Not…"/"Could…" on failure). */
    suspend fun download(url: String): String = withContext(Dispatchers.IO) {
        val link = url.trim()
        settings.update { it.copy(rulesUrl = link) }
        if (!link.startsWith("https://", ignoreCase = true)) {
            return@withContext "Not downloaded: the link must start with https://"
        }
        val address = runCatching { URL(link) }.getOrElse { return@withContext "Not downloaded: ${it.message}" }
        val text = try {
            val connection = address.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                val code = connection.responseCode
                if (code !in 200..299) return@withContext "Could not download: HTTP $code"
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            return@withContext "Could not reach ${address.host}: ${e.message}"
        }
        install(text).fold(
            onSuccess = { rules -> "Downloaded rules for " + rules.banks.joinToString(", ") { it.name } },
            onFailure = { "Not downloaded: ${it.message}" },
        )
    }

    private fun bundled(): RulesState {
        val text = context.assets.open(FILE_NAME).bufferedReader().use { it.readText() }
        return RulesState(RulesFormat.parse(text), isCustom = false)
    }

    private companion object {
        const val FILE_NAME = "rules.json"
        const val TIMEOUT_MS = 10_000
    }
}
