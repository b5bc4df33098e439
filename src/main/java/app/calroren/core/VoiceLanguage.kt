package app.calroren.core

/** The language payments are announced in. */
enum class VoiceLanguage { ENGLISH, DHIVEHI }
