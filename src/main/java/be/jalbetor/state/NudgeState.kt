package be.jalbetor.state

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * All state lives in the "nudge-state" preferences file. Every mutator and the snapshot
 * synchronize on the companion lock.
 */
class NudgeState private constructor(private val ctx: Context) {
    private val p = ctx.getSharedPreferences("nudge-state", Context.MODE_PRIVATE)

    fun getThresholdPct(): Int = p.getInt(K_THRESHOLD, Rule.DEFAULT_THRESHOLD_PCT)

    fun setThresholdPct(v: Int) {
        p.edit().putInt(K_THRESHOLD, v.coerceIn(Rule.MIN_THRESHOLD_PCT, Rule.MAX_THRESHOLD_PCT)).apply()
    }

    /**
     * Scan-session health stamps. A successful start stamps now into
     * [K_LAST_ARMED]; a failed start zeroes it. The error code is stored
     * in [K_SCAN_ERROR] either way.
     */
    fun noteArmed(nowMs: Long, error: Int) = synchronized(lock) {
        // The stamp is zero after a failed start, so only a successful start leaves a nonzero
        // armed time.
        p.edit()
            .putLong(K_LAST_ARMED, if (error == 0) nowMs else 0L)
            .putInt(K_SCAN_ERROR, error)
            .apply()
    }

    /** A scan session just ended. */
    fun noteDisarmed() = synchronized(lock) {
        p.edit().putLong(K_LAST_ARMED, 0L).apply()
    }

    private fun readSamples(): MutableList<Sample> {
        // Format is "atMs,rssi" joined by ';'. Malformed tokens are skipped, not fatal.
        val raw = p.getString(K_SAMPLES, "") ?: ""
        if (raw.isEmpty()) return ArrayList()
        val out = ArrayList<Sample>(32)
        for (tok in raw.split(';')) {
            val comma = tok.indexOf(',')
            if (comma <= 0) continue
            val t = tok.substring(0, comma).toLongOrNull() ?: continue
            val r = tok.substring(comma + 1).toIntOrNull() ?: continue
            out.add(Sample(t, r))
        }
        return out
    }

    private fun writeSamples(e: SharedPreferences.Editor, xs: List<Sample>) {
        e.putString(K_SAMPLES, xs.joinToString(";") { "${it.atMs},${it.rssi}" })
    }

    /**
     * One BLE delivery sweep. Single atomic step under [lock]: ingest the
     * samples (trimmed to the model window), advance the episode machine,
     * and resolve the action. The new state is committed before this
     * returns.
     */
    fun onScanDelivery(newSamples: List<Sample>, batteryPct: Int, charging: Boolean, nowMs: Long): Action =
        advance(newSamples, batteryPct, charging, nowMs, fromDelivery = true)

    /**
     * Episode ticker: runs the exact same rule as a delivery with EMPTY
     * samples. This is what ends an episode after the last packet
     * (absence clock) and lets a dwell complete and fire between
     * deliveries.
     */
    fun onTick(batteryPct: Int, charging: Boolean, nowMs: Long): Action =
        advance(emptyList(), batteryPct, charging, nowMs, fromDelivery = false)

    private fun advance(
        newSamples: List<Sample>,
        batteryPct: Int,
        charging: Boolean,
        nowMs: Long,
        fromDelivery: Boolean,
    ): Action = synchronized(lock) {
        // Cleanup is committed before the reads below, so they see corrected timestamps.
        sanitize(nowMs)

        val e = p.edit()

        val lastPacket = p.getLong(K_LAST_PACKET, 0L)
        var presentSince = p.getLong(K_PRESENT_SINCE, 0L)
        var firedEpisode = p.getBoolean(K_FIRED_EPISODE, false)
        var notifiedEpisode = p.getBoolean(K_NOTIFIED_EPISODE, false)
        val cooldownUntil = p.getLong(K_COOLDOWN_UNTIL, 0L)

        val window = readSamples()
        var newLastPacket = lastPacket
        if (newSamples.isNotEmpty()) {
            window.addAll(newSamples)
            // The last packet time only moves forward, even if this sweep holds older packets.
            newLastPacket = max(lastPacket, newSamples.maxOf { it.atMs })
        }

        // Absence measured against the previous last packet: for deliveries
        // use the first packet of this sweep, never "now". Ticks (no
        // packets) measure from `now`.
        val absenceMs = when {
            // With no previous packet, the absence is treated as infinite. The first packet ever
            // therefore cannot start an episode; presence can arm on a later sweep within
            // GAP_TOLERANCE_MS.
            lastPacket == 0L -> Long.MAX_VALUE
            // For example, a last packet at 100 000 and a tick at 150 000 give an absence of 50
            // 000, which is over 40 000, so the episode ends.
            newSamples.isEmpty() -> nowMs - lastPacket
            else -> max(0L, newSamples.minOf { it.atMs } - lastPacket)
        }

        // Drops future samples and those older than WINDOW_KEEP_MS, then keeps the newest
        // MAX_SAMPLES in time order.
        val kept = window
            .filter { it.atMs <= nowMs && it.atMs >= nowMs - Rule.WINDOW_KEEP_MS }
            .sortedBy { it.atMs }
            .takeLast(Rule.MAX_SAMPLES)
            .toMutableList()

        // Null when nothing arrived in the last MEDIAN_WINDOW_MS, which releases an existing
        // presence.
        val medianRssi = kept
            .filter { it.atMs >= nowMs - Rule.MEDIAN_WINDOW_MS }
            .map { it.rssi }
            .takeIf { it.isNotEmpty() }
            ?.let(::median)

        var present = presentSince != 0L
        // Hysteresis: the episode arms at -85 or above and releases at -92 or below. A median in
        // between keeps the current state.
        if (absenceMs > Rule.GAP_TOLERANCE_MS) {
            // Gap too long: the episode is over.
            present = false
        } else if (!present) {
            if (medianRssi != null && medianRssi >= Rule.NEAR_DBM) present = true
        } else {
            if (medianRssi == null || medianRssi <= Rule.RELEASE_DBM) present = false
        }

        if (present) {
            // Stamped only on the transition to present, so the dwell counts from the first near
            // evaluation.
            if (presentSince == 0L) presentSince = nowMs
        } else {
            // Missing resets the dwell, and the episode latches end with
            // the episode.
            presentSince = 0L
            // Clearing the latch lets the next episode fire again.
            firedEpisode = false
            notifiedEpisode = false
        }

        var action = Action.NONE
        if (charging) {
            // Charging mutes the rest of the episode and cancels any shown
            // nudge; every evaluation while charging returns CANCEL.
            action = Action.CANCEL
            // Latching fired means that after unplugging, the same episode cannot fire. Only a new
            // episode can.
            firedEpisode = true
        } else if (batteryPct in 0 until p.getInt(K_THRESHOLD, Rule.DEFAULT_THRESHOLD_PCT) &&
            present && nowMs - presentSince >= Rule.DWELL_MS &&
            nowMs >= cooldownUntil && !firedEpisode
        ) {
            // Reached only when battery is in 0 until the threshold (30 allows 0..29), presence
            // has lasted DWELL_MS, the cooldown has passed and this episode has not fired. A
            // negative battery reading never fires.
            e.putLong(K_LAST_FIRED, nowMs)
            action = Action.FIRE
            firedEpisode = true
            notifiedEpisode = true
        }

        writeSamples(e, kept)
        e.putLong(K_LAST_PACKET, newLastPacket)
            .putLong(K_PRESENT_SINCE, presentSince)
            .putBoolean(K_FIRED_EPISODE, firedEpisode)
            .putBoolean(K_NOTIFIED_EPISODE, notifiedEpisode)
            .putInt(K_BATTERY, batteryPct)
            .putBoolean(K_CHARGING, charging)
        // Ticks leave this alone, so it reflects the last real scan delivery.
        if (fromDelivery) e.putLong(K_LAST_DELIVERY, nowMs)
        // Synchronous commit: the state is on disk before the action is returned.
        e.commit()
        action
    }

    fun onCharging(nowMs: Long) = synchronized(lock) {
        p.edit().putBoolean(K_CHARGING, true).putBoolean(K_FIRED_EPISODE, true).apply()
    }

    fun onUnplugged(nowMs: Long) = synchronized(lock) {
        p.edit().putBoolean(K_CHARGING, false).apply()
    }

    fun onDismissed(nowMs: Long) = synchronized(lock) {
        p.edit().putLong(K_COOLDOWN_UNTIL, nowMs + Rule.COOLDOWN_MS).apply()
    }

    /**
     * Defensive cleanup against clock jumps: clears timestamps lying in the
     * future, ends episodes that began after [nowMs] or longer than
     * [Rule.ABSURD_MS] ago, and drops an out-of-range cooldown.
     */
    private fun sanitize(nowMs: Long) {
        val e = p.edit()
        var dirty = false
        val lp = p.getLong(K_LAST_PACKET, 0L)
        if (lp > nowMs) {
            // A last packet in the future invalidates the whole episode and the sample window.
            e.putLong(K_LAST_PACKET, 0L).putLong(K_PRESENT_SINCE, 0L)
                .putBoolean(K_FIRED_EPISODE, false).putBoolean(K_NOTIFIED_EPISODE, false)
                .putString(K_SAMPLES, "")
            dirty = true
        }
        val pres = p.getLong(K_PRESENT_SINCE, 0L)
        if (pres > nowMs || (pres != 0L && nowMs - pres > Rule.ABSURD_MS)) {
            e.putLong(K_PRESENT_SINCE, 0L).putBoolean(K_FIRED_EPISODE, false)
                .putBoolean(K_NOTIFIED_EPISODE, false)
            dirty = true
        }
        if (p.getLong(K_LAST_FIRED, 0L) > nowMs) {
            e.putLong(K_LAST_FIRED, 0L); dirty = true
        }
        if (p.getLong(K_LAST_ARMED, 0L) > nowMs) {
            e.putLong(K_LAST_ARMED, 0L); dirty = true
        }
        if (p.getLong(K_LAST_DELIVERY, 0L) > nowMs) {
            e.putLong(K_LAST_DELIVERY, 0L); dirty = true
        }
        // A cooldown ending more than COOLDOWN_MS from now cannot come from onDismissed at the
        // current clock.
        if (p.getLong(K_COOLDOWN_UNTIL, 0L) > nowMs + Rule.COOLDOWN_MS) {
            e.putLong(K_COOLDOWN_UNTIL, 0L); dirty = true
        }
        if (dirty) e.commit()
    }

    /** Read-only view of the stored state for display. */
    fun snapshot(nowMs: Long, batteryPct: Int, charging: Boolean): NudgeSnapshot = synchronized(lock) {
        // Anything stamped in the future is left out.
        val wall = readSamples()
        val kept = wall.filter { it.atMs <= nowMs }
        val medVals = kept.filter { it.atMs >= nowMs - Rule.MEDIAN_WINDOW_MS }.map { it.rssi }
        val medianRssi = medVals.takeIf { it.isNotEmpty() }?.let(::median)
        val presentSince = p.getLong(K_PRESENT_SINCE, 0L)
        val cooldownUntil = p.getLong(K_COOLDOWN_UNTIL, 0L)
        val lastPktRaw = p.getLong(K_LAST_PACKET, 0L)
        // Derived without writing. Presence also requires the last packet within GAP_TOLERANCE_MS,
        // so it can read false before a tick clears presentSince.
        val present = presentSince != 0L && lastPktRaw != 0L && nowMs - lastPktRaw <= Rule.GAP_TOLERANCE_MS
        // Dwell is 0 when not present, remaining cooldown never goes negative, and the scan error
        // is -1 if never armed.
        NudgeSnapshot(
            lastPktRaw,
            medianRssi,
            kept.size,
            present,
            if (!present) 0L else (nowMs - presentSince).coerceAtLeast(0L),
            batteryPct,
            charging,
            p.getInt(K_THRESHOLD, Rule.DEFAULT_THRESHOLD_PCT),
            (cooldownUntil - nowMs).coerceAtLeast(0L),
            p.getLong(K_LAST_FIRED, 0L),
            p.getLong(K_LAST_ARMED, 0L),
            p.getLong(K_LAST_DELIVERY, 0L),
            p.getBoolean(K_FIRED_EPISODE, false),
            p.getBoolean(K_NOTIFIED_EPISODE, false),
            p.getInt(K_SCAN_ERROR, -1),
        )
    }

    companion object {
        /**
         * The lock is shared by every instance, since of() builds a new one per call. Two
         * instances therefore never interleave read-modify-write cycles.
         */
        private val lock = Any()
        fun of(ctx: Context) = NudgeState(ctx.applicationContext)
        private const val K_SAMPLES = "samples"
        private const val K_LAST_PACKET = "lastPacketMs"
        private const val K_PRESENT_SINCE = "presentSinceMs"
        private const val K_FIRED_EPISODE = "firedThisEpisode"
        private const val K_COOLDOWN_UNTIL = "cooldownUntilMs"
        private const val K_NOTIFIED_EPISODE = "notifiedThisEpisode"
        private const val K_THRESHOLD = "thresholdPct"
        private const val K_BATTERY = "batteryPct"
        private const val K_CHARGING = "charging"
        private const val K_LAST_FIRED = "lastFiredMs"
        private const val K_LAST_ARMED = "lastArmedMs"
        private const val K_LAST_DELIVERY = "lastDeliveryMs"
        private const val K_SCAN_ERROR = "lastScanError"
    }
}

/**
 * Two-value-tie rule: average of the two MIDDLE elements, rounded to the
 * nearest whole dBm (halves round up).
 */
fun median(xs: List<Int>): Int {
    // Returns 0 for empty input; callers pass only non-empty lists.
    if (xs.isEmpty()) return 0
    val s = xs.sorted()
    if (s.size % 2 == 1) return s[s.size / 2]
    // For example, -90 and -85 average to -87.5, which rounds to -87.
    return ((s[s.size / 2 - 1] + s[s.size / 2]) / 2.0).roundToInt()
}
