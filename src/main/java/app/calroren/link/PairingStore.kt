package app.calroren.link

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/** The pairings of this device, kept as JSON in [file]. */
class PairingStore(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val state = MutableStateFlow(load())

    /** Every stored pairing, in the order they were added. */
    val pairings: StateFlow<List<Pairing>> = state.asStateFlow()

    /** Stores [pairing], replacing one with the same id. */
    fun add(pairing: Pairing) = change { list -> list.filterNot { it.id == pairing.id } + pairing }

    /** Applies [transform] to the pairing with [id], if there is one. */
    fun update(id: String, transform: (Pairing) -> Pairing) =
        change { list -> list.map { if (it.id == id) transform(it) else it } }

    /** Sets the peer's shown name. */
    fun rename(id: String, name: String) = update(id) { it.copy(peerName = name) }

    /** Forgets the pairing with [id]. */
    fun remove(id: String) = change { list -> list.filterNot { it.id == id } }

    @Synchronized
    private fun change(transform: (List<Pairing>) -> List<Pairing>) {
        val next = transform(state.value)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(next))
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
        state.value = next
    }

    private fun load(): List<Pairing> =
        runCatching { if (file.exists()) json.decodeFromString<List<Pairing>>(file.readText()) else emptyList() }
            .getOrDefault(emptyList())
}
