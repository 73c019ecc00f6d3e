package be.jalbetor.nudge

import android.app.job.JobParameters
import android.app.job.JobService
import be.jalbetor.power.BatteryWatcher
import be.jalbetor.scan.BeaconScanner
import be.jalbetor.state.Action
import be.jalbetor.state.NudgeState

/**
 * Single JobService that multiplexes on jobId:
 *
 *  - [NudgeJobs.JOB_CHARGING_CANCEL] — fires when the user plugs the phone in
 *    (setRequiresCharging). Cancels any active nudge; if the phone gains
 *    charge while the nudge is armed, the user has resolved it, so dismiss.
 *
 *  - [NudgeJobs.JOB_KEEPALIVE] — periodic ~30 min liveness tick. Re-arms the
 *    beacon scan and runs the full trigger decision.
 */
class NudgeJobService : JobService() {

    /**
     * Runs on the main thread, so everything below must stay short.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val now = System.currentTimeMillis()
        val ctx = this
        val state = NudgeState.of(ctx)
        // Read once up front; the charging-cancel branch does not use it.
        val reading = BatteryWatcher.read(ctx)

        when (params.jobId) {
            // This job is one-shot, so it is gone after it runs. It is only parked again by the
            // next FIRE.
            NudgeJobs.JOB_CHARGING_CANCEL -> {
                // Charging started — always cancel the nudge.
                Notifier.cancel(ctx)
                state.onCharging(now)
            }

            NudgeJobs.JOB_KEEPALIVE -> {
                // Liveness: re-arm the beacon scan every keepalive tick,
                // then run the trigger decision.
                BeaconScanner.arm(ctx)
                // Checked before onTick, so a charging phone never reaches FIRE here. In the else
                // branch reading.charging is always false.
                if (reading.charging) {
                    // Phone is charging — make sure we aren't holding a stale nudge.
                    Notifier.cancel(ctx)
                    state.onCharging(now)
                } else {
                    // reading.pct can be -1 when the level is unknown; Notifier then shows "low".
                    val action = state.onTick(reading.pct, reading.charging, now)
                    if (action == Action.FIRE) {
                        Notifier.fire(ctx, reading.pct)
                        // If the user never dismisses, the nudge still resolves
                        // the moment charging starts. This parks a charging-cancel
                        // job only while the nudge is live.
                        NudgeJobs.scheduleChargingCancel(ctx)
                    }
                }
            }
        }

        // All work is quick + synchronous; no need to keep the job alive.
        return false
    }

    /**
     * onStartJob always returns false, so there is no running work to stop or retry.
     */
    override fun onStopJob(params: JobParameters): Boolean = false
}
