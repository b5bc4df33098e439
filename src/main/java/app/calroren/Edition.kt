package app.calroren

object Edition {
    val isCounter: Boolean = BuildConfig.COUNTER_EDITION

    // Only an https:// site URL is accepted; anything else becomes an empty string.
    val siteUrl: String = BuildConfig.SITE_URL.trim().trimEnd('/').takeIf { it.startsWith("https://") } ?: ""
}
