/*
 * Talks to the pairing endpoints over HTTP: start posts a label and turns a 201 reply into a
 * ticket, while claim posts the poll token and maps the status to paired, pending, expired or
 * retry. Both go through the private post, which returns null on any exception, so each caller
 * maps that to its own failure or retry case. Request JSON is built by hand with quote, and
 * replies are read with the regex helpers field and number instead of a parser. Each claim is one
 * attempt, so repeating it is up to the caller.
 */
package be.jalbetor.buzz

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client for the pairing endpoints: opens a pairing window and claims the
 * token once the pairing is accepted.
 */
class PairingClient(
    private val baseUrl: String,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    /** Opens a window and yields the code to display plus the claim credential. */
    fun start(label: String): StartResult {
        val reply =
            post(PairingContract.PATH_START, """{"label":${quote(label)}}""")
                ?: return StartResult.Failed("unreachable")
        return when (reply.code) {
            PairingContract.HTTP_CREATED -> {
                val code = field(reply.body, "code")
                val pollToken = field(reply.body, "poll_token")
                // A missing or non-numeric expires_in gives 0 instead of failing the start.
                val expiresIn = number(reply.body, "expires_in") ?: 0L
                // The code and the poll token are both required, and either one missing makes the
                // whole reply unusable.
                if (code == null || pollToken == null) {
                    StartResult.Failed("unreadable reply")
                } else {
                    StartResult.Started(PairingTicket(code, pollToken, expiresIn))
                }
            }
            // A 429 is reported as Busy, apart from other failures.
            PairingContract.HTTP_TOO_MANY -> StartResult.Busy
            else -> StartResult.Failed("HTTP ${reply.code}")
        }
    }

    /** Single claim attempt. */
    fun claim(pollToken: String): ClaimResult {
        val reply =
            post(PairingContract.PATH_CLAIM, """{"poll_token":${quote(pollToken)}}""")
                ?: return ClaimResult.TryAgain("unreachable")
        return when (reply.code) {
            PairingContract.HTTP_OK -> {
                // A 200 without a token is treated as retryable, not as final.
                val token =
                    field(reply.body, "token") ?: return ClaimResult.TryAgain("unreadable reply")
                // The label is optional and falls back to an empty string.
                ClaimResult.Paired(token = token, label = field(reply.body, "label") ?: "")
            }
            PairingContract.HTTP_PENDING -> ClaimResult.Pending
            // Both 410 and 404 map to Expired.
            PairingContract.HTTP_GONE,
            PairingContract.HTTP_NOT_FOUND,
            -> ClaimResult.Expired
            else -> ClaimResult.TryAgain("HTTP ${reply.code}")
        }
    }

    private data class Reply(
        val code: Int,
        val body: String,
    )

    private fun post(
        path: String,
        json: String,
    ): Reply? {
        var connection: HttpURLConnection? = null
        return try {
            connection = open(URL("${baseUrl.trimEnd('/')}$path"))
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Error statuses are read from errorStream, which can be null, and the body then
            // becomes empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body =
                stream?.use { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8))
                        .readText()
                        .take(MAX_BODY)
                }
            // The body is cut to MAX_BODY characters before parsing.
            Reply(code, body.orEmpty())
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // Any failure here means the host couldn't be reached.
            null
        } finally {
            // This runs on both success and failure.
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * This applies separately to connect and read, so one call may wait about 20 seconds.
         */
        private const val TIMEOUT_MS = 10_000
        private const val MAX_BODY = 4096

        /** Tiny string-value extraction from a JSON body. */
        fun field(
            body: String,
            name: String,
        ): String? = Regex("\"${Regex.escape(name)}\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)

        /**
         * This matches only an unsigned run of digits after the first occurrence of the name.
         */
        fun number(
            body: String,
            name: String,
        ): Long? =
            Regex("\"${Regex.escape(name)}\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)?.toLongOrNull()

        /**
         * Backslashes are escaped before quotes so that the backslashes added for quotes are not
         * doubled, for example a"b becomes "a\"b".
         */
        fun quote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
