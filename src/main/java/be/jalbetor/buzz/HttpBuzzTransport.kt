package be.jalbetor.buzz

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Real network leg — one JSON POST to `/api/v1/buzz`, bearer auth.
 */
class HttpBuzzTransport(
    private val baseUrl: String,
    private val token: String,
    private val source: String,
    /** How the host was reached — passed on into the outcome. */
    private val via: String,
    private val nowMs: () -> Long,
    /** Opens the connection; defaults to a plain URL connection. */
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) : BuzzTransport {

    override fun post(timeoutMs: Long): TransportOutcome {
        var connection: HttpURLConnection? = null
        return try {
            connection = open(URL("${baseUrl.trimEnd('/')}${BuzzContract.PATH}"))
            connection.apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs.toInt()
                readTimeout = timeoutMs.toInt()
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty(BuzzContract.AUTH_HEADER, BuzzContract.AUTH_SCHEME + token)
                setRequestProperty("Content-Type", "application/json")
            }
            val payload = """{"source":"$source","sent_at":${nowMs()}}"""
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            val stream =
                if (code in 200..299) connection.inputStream else connection.errorStream
            val body =
                stream?.use { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8))
                        .readText()
                        .take(MAX_BODY)
                }
            TransportOutcome.Answered(
                code = code,
                via = via,
                body = body.orEmpty(),
            )
        } catch (e: Exception) {
            // Any failure along the way means no buzz was delivered.
            TransportOutcome.Unreachable(
                reason = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}",
                via = via,
            )
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        const val SOURCE_PHONE = "phone"

        /** Source tag for buzzes sent from the watch. */
        const val SOURCE_WATCH = "watch"

        private const val MAX_BODY = 4096
    }
}
