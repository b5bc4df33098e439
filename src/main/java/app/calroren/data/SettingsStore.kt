package app.calroren.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** When the notification reader last connected and last saw a bank notification (0 = never). */
@Serializable
data class ReaderStatus(val listenerConnectedAt: Long = 0, val lastBankNotificationAt: Long = 0)

/** The settings and the reader status, each kept as a JSON file; a missing or unreadable file gives the defaults. */
class SettingsStore(private val file: File, private val statusFile: File) {
    private val _settings = MutableStateFlow(read(file, AppSettings.serializer()) ?: AppSettings())
    private val _status = MutableStateFlow(read(statusFile, ReaderStatus.serializer()) ?: ReaderStatus())

    val settings: StateFlow<AppSettings> = _settings.asStateFlow()
    val status: StateFlow<ReaderStatus> = _status.asStateFlow()

    fun current(): AppSettings = _settings.value

    /** Applies [transform], writes the result and then publishes it. */
    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings): AppSettings {
        val next = transform(_settings.value)
        write(file, AppSettings.serializer(), next)
        _settings.value = next
        return next
    }

    fun setDeviceName(name: String) {
        update { it.copy(deviceName = name.trim()) }
    }

    fun updateStatus(transform: (ReaderStatus) -> ReaderStatus) {
        synchronized(_status) {
            val next = transform(_status.value)
            write(statusFile, ReaderStatus.serializer(), next)
            _status.value = next
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun <T> read(file: File, serializer: KSerializer<T>): T? =
            runCatching { json.decodeFromString(serializer, file.readText()) }.getOrNull()

        /** Writes a side file and renames it over [file], so a crash never leaves half a file. */
        fun <T> write(file: File, serializer: KSerializer<T>, value: T) {
            val text = json.encodeToString(serializer, value)
            val tmp = File(file.path + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) file.writeText(text)
        }
    }
}
