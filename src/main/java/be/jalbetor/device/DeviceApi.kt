/*
 * Calls a device server over HTTP on the IO dispatcher, authenticating with the bearer token held
 * in DeviceCredential. Both me and approvePairing send one request through request, then map its
 * reply to WhoAmI or Approval. request turns any status into Reply.Answer and any thrown exception
 * into Reply.Failed. A successful me also stores the returned label in the credential.
 */
package be.jalbetor.device

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeviceApi(private val cred: DeviceCredential) {

    private sealed interface Reply {
        data class Answer(val code: Int, val body: String) : Reply
        data class Failed(val why: String) : Reply
    }

    suspend fun me(): WhoAmI = withContext(Dispatchers.IO) {
        when (val r = request("GET", PATH_ME, body = null)) {
            is Reply.Failed -> WhoAmI.Unreachable(r.why)
            is Reply.Answer -> when (r.code) {
                in 200..299 -> {
                    // A missing or malformed label gives null instead of failing; that null is
                    // still passed to rememberLabel and shown as "?".
                    val label = runCatching { JSONObject(r.body).getString("label") }.getOrNull()
                    cred.rememberLabel(label)
                    WhoAmI.Enrolled(label ?: "?")
                }
                // Only 401 counts as refused; every other non-2xx status is reported as
                // unreachable with its code.
                HTTP_UNAUTHORIZED -> WhoAmI.Refused
                else -> WhoAmI.Unreachable("HTTP ${r.code}")
            }
        }
    }

    suspend fun approvePairing(code: String): Approval = withContext(Dispatchers.IO) {
        // Only the digits of the entered code are sent.
        val body = JSONObject().put("code", code.filter(Char::isDigit)).toString()
        when (val r = request("POST", PATH_APPROVE, body)) {
            is Reply.Failed -> Approval.UNREACHABLE
            is Reply.Answer -> when (r.code) {
                in 200..299 -> Approval.APPROVED
                HTTP_NOT_FOUND -> Approval.UNKNOWN_CODE
                HTTP_UNAUTHORIZED -> Approval.REFUSED
                else -> Approval.UNREACHABLE
            }
        }
    }

    private fun request(method: String, path: String, body: String?): Reply = try {
        val conn = (URL(cred.baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer ${cred.token}")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        try {
            val code = conn.responseCode
            // Error statuses put their body on errorStream, which can be null; orEmpty then gives
            // an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.bufferedReader().readText() }.orEmpty()
            Reply.Answer(code, text)
        } finally {
            // Disconnect runs even when reading fails, and that exception still reaches the outer
            // catch.
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Only the exception's class name is kept as the reason, for example
        // SocketTimeoutException after the 15-second timeout.
        Reply.Failed(e.javaClass.simpleName)
    }

    companion object {
        private const val PATH_ME = "/api/v1/jalbetor/me"
        private const val PATH_APPROVE = "/api/v1/jalbetor/pair/approve"
        private const val TIMEOUT_MS = 15_000
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_UNAUTHORIZED = 401
    }
}
