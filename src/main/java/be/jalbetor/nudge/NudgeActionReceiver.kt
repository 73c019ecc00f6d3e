package be.jalbetor.nudge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import be.jalbetor.state.NudgeState

/**
 * Handles the "Not now" notification action (and, via setDeleteIntent, a
 * swipe-away). Both register the user's dismissal in NudgeState and remove
 * the notification.
 */
class NudgeActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the notification's own delete and "Not now" intents are acted on; any other action
        // is ignored.
        if (intent.action != ACTION_DISMISSED) return

        val state = NudgeState.of(context)
        val now = System.currentTimeMillis()
        state.onDismissed(now)

        // Drop the notification immediately.
        Notifier.cancel(context)
        // The nudge is resolved — cancel the parked charging-cancel job.
        NudgeJobs.cancelChargingCancel(context)
    }

    /**
     * Notifications already posted carry this string. Renaming it makes their taps and swipes fail
     * the check in onReceive.
     */
    companion object {
        // Action used by the notification's delete intent and "Not now" action.
        const val ACTION_DISMISSED = "be.jalbetor.DISMISSED"
    }
}
