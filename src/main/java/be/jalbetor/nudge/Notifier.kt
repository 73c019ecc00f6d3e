package be.jalbetor.nudge

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import be.jalbetor.R
import be.jalbetor.ui.MainActivity

/** Builds the low-battery "plug in now" reminder notification. */
object Notifier {

    /**
     * Once a channel exists, the app cannot change its importance, so the channel id must change
     * to apply new channel settings.
     */
    const val CHANNEL_ID = "jalbetor-v1"
    /**
     * Every reminder uses this one id, so a new fire() replaces the earlier notification and
     * cancel() removes it.
     */
    const val NOTIF_ID = 4201

    /**
     * Delete and "Not now" carry the same component and action. Distinct request codes keep them
     * as two separate PendingIntents rather than one shared one.
     */
    private const val REQ_DELETE = 1
    private const val REQ_NOT_NOW = 2
    private const val REQ_OPEN = 3

    /** Idempotent: safe to call on every cold start. */
    fun createChannel(ctx: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Charge reminder",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Reminds you to plug in when you are sitting by the couch charger."
            setShowBadge(true)
        }
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    fun fire(ctx: Context, batteryPct: Int) {
        // For example, 15 gives "15%". The unknown reading -1 from BatteryWatcher gives "low".
        val pctText = if (batteryPct in 0..100) "$batteryPct%" else "low"

        // Tapping the notification launches MainActivity.
        val openPi = PendingIntent.getActivity(
            ctx, REQ_OPEN,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nudge)
            .setContentTitle("Battery $pctText — the charger is right there")
            .setContentText("You are next to the couch charger. Good moment to plug in.")
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            // Whole-notification tap → open the app.
            .setContentIntent(openPi)
            // A deleted/swiped notification fires the same receiver as
            // the "Not now" action, so the user's dismissal is recorded.
            .setDeleteIntent(action(ctx, REQ_DELETE, NudgeActionReceiver.ACTION_DISMISSED))
            .addAction(R.drawable.ic_nudge, "Not now", action(ctx, REQ_NOT_NOW, NudgeActionReceiver.ACTION_DISMISSED))
            .build()

        // Skip posting when POST_NOTIFICATIONS is not granted on API 33+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // notify() can still throw; never let that escape to the caller.
        runCatching { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notification) }
    }

    /**
     * Does nothing when no reminder is showing; errors are swallowed like in fire().
     */
    fun cancel(ctx: Context) {
        runCatching { NotificationManagerCompat.from(ctx).cancel(NOTIF_ID) }
    }

    /** Broadcast PendingIntent for a notification action or delete intent. */
    private fun action(ctx: Context, requestCode: Int, action: String): PendingIntent {
        // Android requires a mutability flag on apps targeting API 31+. FLAG_UPDATE_CURRENT only
        // replaces extras, and this intent has none.
        return PendingIntent.getBroadcast(
            ctx, requestCode,
            Intent(ctx, NudgeActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
