/*
 * Sends a buzz from the phone and keeps a small record of each press in private shared
 * preferences. press moves to the IO dispatcher and builds an HTTP transport from the device
 * credential and the current network kind. It hands that transport to a long-lived Buzzer,
 * together with the enrolment flag and the time of the last successful send. Afterwards it stores
 * the press time, the diagnostics text and, for a Sent result, the send time. lastPressedAtMs and
 * lastDiagnostics read those values back.
 */
package be.jalbetor.ui.buzz

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import be.jalbetor.buzz.BuzzResult
import be.jalbetor.buzz.BuzzWording
import be.jalbetor.buzz.Buzzer
import be.jalbetor.buzz.HttpBuzzTransport
import be.jalbetor.device.DeviceCredential

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The phone as a buzzer.
 */
class PhoneBuzz(
    ctx: Context,
    private val cred: DeviceCredential,
) {
    private val app = ctx.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Thread.sleep blocks the calling thread, and press only calls buzz inside the IO dispatcher.
     */
    private val buzzer =
        Buzzer(
            nowMs = { System.currentTimeMillis() },
            sleepMs = { ms -> Thread.sleep(ms) },
        )

    /** Sends a buzz on the IO dispatcher and records the outcome. */
    suspend fun press(): BuzzResult =
        withContext(Dispatchers.IO) {
            // A new transport is built on every press, so the network label matches the connection
            // at press time.
            val transport =
                HttpBuzzTransport(
                    cred.baseUrl,
                    cred.token,
                    source = HttpBuzzTransport.SOURCE_PHONE,
                    via = currentNetwork(),
                    nowMs = { System.currentTimeMillis() },
                )
            // A missing key reads as 0 through the default, and 0 means no successful send yet, so
            // both become null.
            val last = prefs.getLong(KEY_LAST_SENT_AT, 0L).takeIf { it > 0 }
            val result = buzzer.buzz(transport, cred.isEnrolled, last)
            val editor: SharedPreferences.Editor = prefs.edit()
            // Only a Sent result updates the last-sent time, while the press time and diagnostics
            // are written for every outcome and apply saves them asynchronously.
            if (result is BuzzResult.Sent) editor.putLong(KEY_LAST_SENT_AT, System.currentTimeMillis())
            editor.putLong(KEY_LAST_AT, System.currentTimeMillis())
            editor.putString(KEY_LAST_DIAG, BuzzWording.diagnostics(result))
            editor.apply()
            result
        }

    fun lastPressedAtMs(): Long? = prefs.getLong(KEY_LAST_AT, 0L).takeIf { it > 0L }

    fun lastDiagnostics(): String? = prefs.getString(KEY_LAST_DIAG, null)

    private fun currentNetwork(): String {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return VIA_UNKNOWN
        // No active network, or no capabilities for it, reports no network; when several
        // transports are present, Wi-Fi wins over cellular and cellular over VPN.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return VIA_NONE
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> VIA_WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> VIA_MOBILE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> VIA_VPN
            else -> VIA_UNKNOWN
        }
    }

    companion object {
        private const val PREFS = "buzz"
        private const val KEY_LAST_AT = "last_pressed_at"
        private const val KEY_LAST_DIAG = "last_diagnostics"
        private const val KEY_LAST_SENT_AT = "last_sent_at"
        private const val VIA_WIFI = "Wi-Fi"
        private const val VIA_MOBILE = "mobile data"
        private const val VIA_VPN = "VPN"
        private const val VIA_NONE = "no network"
        private const val VIA_UNKNOWN = "default network"
    }
}
