package app.calroren

object Edition {
    val isCounter: Boolean = false

    // Only an https:// site URL is accepted; anything else becomes an empty string.
    val siteUrl: String = "https://site.example".trim().trimEnd('/').takeIf { it.startsWith("https://") } ?: ""
}
