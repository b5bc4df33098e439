/*
 * Turns Build.MANUFACTURER into a guide of settings steps for keeping the app running, with a
 * display name and a flag for makers in the strict set. Matching uses the trimmed, lowercased
 * maker. Makers with their own branch get tailored steps, other strict makers get generic strict
 * steps, and the rest get two basic steps.
 */
package app.calroren.service

import android.os.Build

/** What to switch on so the phone's maker lets the app run all day. */
object PhoneBrand {
    data class Guide(val name: String, val strict: Boolean, val steps: List<String>)

    private val strictMakers = setOf(
        "xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "realme", "vivo",
        "oneplus", "samsung", "asus", "meizu", "tecno", "infinix",
    )

    /** The guide for this phone's maker. */
    fun guide(): Guide = guideFor(Build.MANUFACTURER.orEmpty())

    private fun guideFor(manufacturer: String): Guide {
        val maker = manufacturer.trim().lowercase()
        val lockInRecents = "In recent apps, lock the app so it isn't closed"
        /**
         * samsung and oneplus are in the strict set but still get their own lists here.
         */
        val steps = when (maker) {
            "xiaomi", "redmi", "poco" -> listOf(
                "Turn on Autostart for the app",
                "App info › Battery saver: choose No restrictions",
                lockInRecents,
            )
            "huawei", "honor" -> listOf(
                "App launch: turn off Manage automatically for the app",
                "Allow Auto-launch, Secondary launch and Run in background",
                lockInRecents,
            )
            "oppo", "realme", "oneplus" -> listOf(
                "App info › Battery usage: allow background activity",
                "Turn on Auto launch for the app",
                lockInRecents,
            )
            "vivo" -> listOf(
                "Battery: allow high background power use for the app",
                "Turn on Auto-start for the app",
                lockInRecents,
            )
            "samsung" -> listOf(
                "App info › Battery: choose Unrestricted",
                "Battery › Background usage limits: remove the app from sleeping apps",
                "Turn off Put unused apps to sleep",
            )
            else -> if (maker in strictMakers) {
                // Reached by strict makers without a branch of their own: asus, meizu, tecno and
                // infinix.
                listOf(
                    "Allow the app to auto-start",
                    "Turn off battery optimisation for the app",
                    lockInRecents,
                )
            } else {
                // Any maker outside the strict set, including an empty or unknown one.
                listOf(
                    "App info › Battery: choose Unrestricted",
                    "Keep the app's notifications on",
                )
            }
        }
        /**
         * The strict flag comes from the set alone, so it is true for every tailored branch too.
         */
        return Guide(nameOf(maker), maker in strictMakers, steps)
    }

    /**
     * The maker is already lowercased, so "xiaomi" shows as "Xiaomi" and "hmd global" as "Hmd
     * Global". Empty or "unknown" gives "your phone".
     */
    private fun nameOf(maker: String): String = when (maker) {
        "", "unknown" -> "your phone"
        "oneplus" -> "OnePlus"
        else -> maker.split(' ').filter { it.isNotBlank() }.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
    }
}
