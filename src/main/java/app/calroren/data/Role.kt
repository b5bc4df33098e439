package app.calroren.data

/** What this phone is: on its own, a shop owner's phone with counters, or a counter. */
enum class Role { STANDALONE, OWNER, COUNTER }
