/*
 * Implements the shopping list over HTTP, where every public network call moves to the IO
 * dispatcher and first checks that a base URL and token exist. Each call sends one request through
 * request, which sorts the outcome into a 2xx body, a non-2xx status or offline. A successful
 * fetch parses the body, saves the items with a timestamp in the "shopping" preferences and maps
 * failing statuses to Trouble. cached and cachedAtMs read that saved copy back without network
 * access, and only fetch writes it.
 */
package be.jalbetor.ui.shopping

import android.content.Context
import be.jalbetor.device.DeviceCredential
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shopping list backed by the device's HTTP backend. Errors arrive as HTTP
 * status codes and are mapped to [Trouble] reasons client-side.
 *
 * Offline strategy = last-good list in SharedPreferences.
 */
class HttpShoppingList(
    ctx: Context,
    private val cred: DeviceCredential,
) : ShoppingList {

    /**
     * Both are getters, so every access reads cred again rather than keeping a copy taken at
     * construction.
     */
    private val baseUrl: String get() = cred.baseUrl
    private val token: String get() = cred.token
    private val prefs = ctx.getSharedPreferences("shopping", Context.MODE_PRIVATE)

    /**
     * When this is false, fetch returns NOT_SET_UP and complete and add return false, all without
     * opening a connection.
     */
    override val isConfigured: Boolean get() = baseUrl.isNotBlank() && token.isNotBlank()

    override suspend fun fetch(): FetchResult = withContext(Dispatchers.IO) {
        if (!isConfigured) return@withContext FetchResult.Failed(Trouble.NOT_SET_UP)
        when (val r = request("GET", "/api/v1/shopping", null)) {
            is Response.Body -> {
                // A 2xx body that fails to parse counts as UNREACHABLE and leaves the earlier
                // cache unchanged.
                val items = parseItems(r.text) ?: return@withContext FetchResult.Failed(Trouble.UNREACHABLE)
                // An empty parsed list still replaces the cache and refreshes its timestamp.
                cache(items)
                FetchResult.Ok(items)
            }
            is Response.Status -> FetchResult.Failed(troubleFor(r.code))
            Response.Offline -> FetchResult.Failed(Trouble.UNREACHABLE)
        }
    }

    override suspend fun complete(id: String): Boolean = withContext(Dispatchers.IO) {
        if (!isConfigured) return@withContext false
        // Encoding keeps the id inside one path segment, e.g. "a/b" becomes "a%2Fb".
        val path = "/api/v1/shopping/${URLEncoder.encode(id, "UTF-8")}/complete"
        when (val r = request("POST", path, null)) {
            is Response.Body -> true
            is Response.Status -> r.code == HTTP_NOT_FOUND // a missing item counts as completed
            Response.Offline -> false
        }
    }

    override suspend fun add(value: String): Boolean = withContext(Dispatchers.IO) {
        if (!isConfigured) return@withContext false
        val body = JSONObject().put("value", value).toString()
        // Only a 2xx counts as success; the response body is ignored, and any error status or
        // offline outcome gives false.
        request("POST", "/api/v1/shopping", body) is Response.Body
    }

    override fun cached(): List<ShoppingItem> {
        // With nothing stored, or a stored value that no longer parses, this returns an empty list
        // instead of throwing.
        val raw = prefs.getString(KEY_CACHE, null) ?: return emptyList()
        return parseItems(raw) ?: emptyList()
    }

    /**
     * 0 is the default for a missing key and stands for "never cached"; takeIf turns it into null.
     */
    override fun cachedAtMs(): Long? = prefs.getLong(KEY_CACHE_AT, 0L).takeIf { it > 0 }

    private fun cache(items: List<ShoppingItem>) {
        val arr = JSONArray()
        // Writes the same {"items":[...]} shape that parseItems reads, so cached() round-trips it.
        items.forEach { arr.put(JSONObject().put("id", it.id).put("value", it.value)) }
        prefs.edit()
            .putString(KEY_CACHE, JSONObject().put("items", arr).toString())
            .putLong(KEY_CACHE_AT, System.currentTimeMillis())
            .apply()
    }

    /** Outcome of a single HTTP request. */
    private sealed interface Response {
        data class Body(val text: String) : Response
        data class Status(val code: Int) : Response
        data object Offline : Response
    }

    private fun request(method: String, path: String, body: String?): Response {
        // Any failure while building the connection or writing the body, such as a malformed URL,
        // is reported as Offline.
        val conn = try {
            (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 15_000
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
        } catch (_: Exception) {
            return Response.Offline
        }
        return try {
            val code = conn.responseCode
            // Every 2xx, including one with no body, becomes Body; a missing stream gives "",
            // which fetch then reports as UNREACHABLE.
            if (code in 200..299) {
                Response.Body(conn.inputStream?.bufferedReader()?.use { it.readText() } ?: "")
            } else {
                conn.errorStream?.use { it.readBytes() } // drain the error body
                Response.Status(code)
            }
        } catch (_: Exception) {
            Response.Offline
        } finally {
            // Runs on every path once a connection object exists, including when reading the
            // status throws.
            conn.disconnect()
        }
    }

    /** 424 → SESSION_EXPIRED; 401/403/503 → NOT_SET_UP; any other status → UNREACHABLE. */
    private fun troubleFor(code: Int): Trouble = when (code) {
        424 -> Trouble.SESSION_EXPIRED
        401, 403, 503 -> Trouble.NOT_SET_UP
        else -> Trouble.UNREACHABLE
    }

    /** `{"items":[{"id","value"}]}` → items, skipping blanks; null if unparseable. */
    private fun parseItems(raw: String): List<ShoppingItem>? = try {
        // Input that is not an object, or that has no "items" array, throws and ends up as null.
        val arr = JSONObject(raw).getJSONArray("items")
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // optString yields "" for absent keys, so an entry such as {"id":"1"} is dropped
            // instead of failing the whole list.
            val id = o.optString("id")
            val value = o.optString("value")
            if (id.isNotBlank() && value.isNotBlank()) ShoppingItem(id, value) else null
        }
    } catch (_: Exception) {
        null
    }

    companion object {
        private const val KEY_CACHE = "cache"
        private const val KEY_CACHE_AT = "cache_at"
        private const val HTTP_NOT_FOUND = 404
    }
}
