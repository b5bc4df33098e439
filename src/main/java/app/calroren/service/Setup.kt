package app.calroren.service

import app.calroren.data.SettingsStore

/** Running setup again: only the wizard comes back; payments, settings and pairings stay. */
class Setup(private val settings: SettingsStore) {
    suspend fun reset() {
        settings.update { it.copy(setupDone = false) }
    }
}
