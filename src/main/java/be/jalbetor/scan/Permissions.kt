package be.jalbetor.scan

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import be.jalbetor.nudge.Notifier

/** Permission + system-state gates for background scanning. */
object Permissions {
    /**
     * This is the request set. permsOk requires only scan and fine location, so a coarse-only
     * grant does not pass.
     */
    val needed = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    fun has(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    fun permsOk(ctx: Context) =
        has(ctx, Manifest.permission.BLUETOOTH_SCAN) && has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Coarse location granted but not fine: the user picked "Approximate location" in the
     *  system dialog. */
    fun coarseOnly(ctx: Context) =
        has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Whether the system Location toggle is on. */
    fun locationOn(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isLocationEnabled
    }

    fun btOn(ctx: Context): Boolean {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // A missing adapter counts as off.
        return adapter?.isEnabled == true
    }

    /** ACCESS_BACKGROUND_LOCATION, needed to scan while the app is in the background. */
    fun backgroundLocationOk(ctx: Context) =
        has(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** All gates a background scan needs: scan and fine location permissions, background
     *  location, notifications, location services on and BT on. */
    fun backgroundReady(ctx: Context) =
        permsOk(ctx) && backgroundLocationOk(ctx) && notificationsOk(ctx) && locationOn(ctx) && btOn(ctx)

    /** The kind of block that keeps notifications from showing: the POST_NOTIFICATIONS
     *  permission on API 33+, notifications turned off for the app, or the nudge channel
     *  silenced. */
    enum class NotifyBlock(val technical: String) {
        // These strings are what notificationBlockReason returns, and notificationsOk tests that
        // result for null.
        PERMISSION("notification permission not granted"),
        APP_DISABLED("notifications are turned off for this app"),
        CHANNEL_SILENCED("the nudge channel is silenced"),
    }

    /** Which specific wall, if any, blocks notifications, checked in order: the OS
     *  permission first, then the two app-side gates. Returns null when posting will work. */
    fun notificationBlock(ctx: Context): NotifyBlock? {
        // Below API 33 this check is skipped, because POST_NOTIFICATIONS is a runtime permission
        // only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(ctx, Manifest.permission.POST_NOTIFICATIONS)) {
            return NotifyBlock.PERMISSION
        }
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
            return NotifyBlock.APP_DISABLED
        }
        // A channel that does not exist yet is not treated as a block. Only IMPORTANCE_NONE is.
        val channel = NotificationManagerCompat.from(ctx).getNotificationChannel(Notifier.CHANNEL_ID)
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return NotifyBlock.CHANNEL_SILENCED
        }
        return null
    }

    /**
     * Null means none of the three blocks applies. Any non-null reason fails backgroundReady.
     */
    fun notificationsOk(ctx: Context) = notificationBlockReason(ctx) == null

    /** Prose form of notificationBlock; null when posting will work. */
    fun notificationBlockReason(ctx: Context): String? = notificationBlock(ctx)?.technical

    /** Ignoring battery optimizations (Doze exemption), for reliability. Not part of permsOk. */
    fun dozeExempt(ctx: Context): Boolean {
        // The result is informational only, since neither permsOk nor backgroundReady checks it.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }
}
