package app.calroren.link

import app.calroren.core.link.RelayAccount
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** One message read back from a relay topic. */
data class RelayMessage(val id: String, val message: String)

/** The site's answer to a join: the relay token and, optionally, the relay to use. */
@Serializable
data class JoinAnswer(val token: String, val server: String? = null)

/** Talks to the relay (publish/poll on topics), its account endpoint and the site's join, over https. */
class RelayClient {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private class Line(val id: String = "", val event: String = "message", val message: String = "")

    /** Publishes [message] to [topic] and returns the relay's id for it. */
    fun publish(server: String, topic: String, token: String?, message: String): String {
        val answer = request("POST", "${base(server)}/$topic", token, message, "text/plain; charset=utf-8")
        val line = json.decodeFromString<Line>(answer)
        if (line.id.isBlank()) throw IOException("The relay gave no message id")
        return line.id
    }

    /** Messages on [topic] after the one with id [since] (all when null). */
    fun poll(server: String, topic: String, token: String?, since: String?): List<RelayMessage> {
        val answer = request("GET", "${base(server)}/$topic/json?poll=1&since=${since ?: "all"}", token, null, null)
        return answer.lineSequence()
            .filter { it.isNotBlank() }
            .map { json.decodeFromString<Line>(it) }
            .filter { it.event == "message" }
            .map { RelayMessage(it.id, it.message) }
            .toList()
    }

    /** The relay account behind [token]. */
    fun account(server: String, token: String): RelayAccount =
        json.decodeFromString(request("GET", "${base(server)}/v1/account", token, null, null))

    /** Joins the shop's site as [deviceName]; the answer carries the relay token. */
    fun join(siteUrl: String, deviceName: String): JoinAnswer {
        val body = buildJsonObject { put("name", deviceName) }.toString()
        return json.decodeFromString(request("POST", "${base(siteUrl)}/api/join", null, body, "application/json"))
    }

    private fun base(url: String) = url.trim().trimEnd('/')

    private fun request(method: String, url: String, token: String?, body: String?, contentType: String?): String {
        if (!url.startsWith("https://")) throw IOException("Not an https address: $url")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                val bytes = body.toByteArray()
                conn.doOutput = true
                contentType?.let { conn.setRequestProperty("Content-Type", it) }
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            val ok = code in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) throw IOException("$code ${text.trim().take(120)}".trim())
            return text
        } finally {
            conn.disconnect()
        }
    }
}
