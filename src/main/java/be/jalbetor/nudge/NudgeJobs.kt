package be.jalbetor.nudge

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/**
 * Centralises the JobScheduler JobInfos this app uses.
 *
 *  - JOB_KEEPALIVE: every ~30 min, the liveness tick. It re-runs the nudge
 *    trigger periodically and serves as a keep-alive.
 *  - JOB_CHARGING_CANCEL: a one-shot, constraint-based job (setRequiresCharging)
 *    that Android delivers when the user plugs in. Its handler cancels
 *    any active nudge notification — charging started, so the user resolved it.
 *
 * All scheduling here is best-effort; failures are swallowed.
 */
object NudgeJobs {

    /**
     * JobScheduler ids are shared across the whole app, so these must not collide with any other
     * job id it schedules.
     */
    const val JOB_CHARGING_CANCEL = 4301
    const val JOB_KEEPALIVE = 4302

    /** Minimum periodic-job period is 15 minutes; we ask for 30. */
    private const val KEEPALIVE_INTERVAL_MS = 30L * 60L * 1000L

    private fun scheduler(ctx: Context): JobScheduler =
        ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    private fun component(ctx: Context) =
        ComponentName(ctx, NudgeJobService::class.java)

    /**
     * One-shot constraint-based job that fires when the device starts charging.
     * The JobService handler cancels any active nudge because the user plugged in.
     */
    fun scheduleChargingCancel(ctx: Context) {
        // Scheduling an id that is already pending replaces it, so repeated FIRE ticks leave only
        // one charging-cancel job.
        val info = JobInfo.Builder(JOB_CHARGING_CANCEL, component(ctx))
            .setRequiresCharging(true)
            .setPersisted(true)
            .build()
        runCatching { scheduler(ctx).schedule(info) }
    }

    fun cancelChargingCancel(ctx: Context) {
        // Does nothing if no charging-cancel job is pending.
        runCatching { scheduler(ctx).cancel(JOB_CHARGING_CANCEL) }
    }

    /** Periodic liveness job (~30 min). Survives reboots (setPersisted). */
    fun scheduleKeepalive(ctx: Context) {
        val scheduler = scheduler(ctx)
        // Idempotent: only schedule if not already pending.
        if (runCatching { scheduler.getPendingJob(JOB_KEEPALIVE) }.getOrNull() != null) return
        // The period is 30 × 60 × 1000 = 1,800,000 ms. The system may run it anywhere inside that
        // window.
        val info = JobInfo.Builder(JOB_KEEPALIVE, component(ctx))
            .setPeriodic(KEEPALIVE_INTERVAL_MS)
            .setPersisted(true)
            .build()
        runCatching { scheduler.schedule(info) }
    }
}
