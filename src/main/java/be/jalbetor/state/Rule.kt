package be.jalbetor.state

/**
 * Tuning constants for the presence rule evaluated by [NudgeState].
 */
object Rule {
    /** Median RSSI ≥ this = "near". */
    const val NEAR_DBM = -85

    /**
     * Hysteresis: once "near", only treat the tag as gone if the smoothed RSSI
     * drops to this or below (release < arm), so a value at the boundary
     * doesn't flicker the state and restart the dwell each time.
     */
    const val RELEASE_DBM = -92

    /** Keep this long of packets (RSSI samples). */
    const val WINDOW_KEEP_MS = 180_000L // 3 min

    /** Only samples this recent feed the median. */
    const val MEDIAN_WINDOW_MS = 45_000L

    /** Continuously "near" for this long = the actual nudge. */
    const val DWELL_MS = 120_000L

    /** A longer gap without packets ends the episode. */
    const val GAP_TOLERANCE_MS = 40_000L

    /** After a dismiss: no nudge for this long. */
    const val COOLDOWN_MS = 4 * 60 * 60_000L

    /** Battery must be below this percentage to nudge. */
    const val DEFAULT_THRESHOLD_PCT = 30
    /** Range that [NudgeState.setThresholdPct] clamps to. */
    const val MIN_THRESHOLD_PCT = 10
    /**
     * Upper end of the clamp. A threshold of 60 allows battery readings 0..59.
     */
    const val MAX_THRESHOLD_PCT = 60

    /** A presence episode older than this is treated as stale. */
    const val ABSURD_MS = 24L * 60 * 60_000L // 1 d

    /**
     * Cap applied after the time filter; the newest samples are kept.
     */
    const val MAX_SAMPLES = 240
}
