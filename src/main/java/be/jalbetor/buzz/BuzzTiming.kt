package be.jalbetor.buzz

/** Attempt pacing and the overall time budget. */
object BuzzTiming {
    /** Waits between attempts; the last one repeats for any further attempts. */
    val BACKOFF_MS = listOf(1_000L, 2_000L, 3_000L)

    /** The deadline for the whole burst. */
    const val DEADLINE_MS = 15_000L

    /** Per-attempt timeout: short, so a dead route fails fast. */
    const val ATTEMPT_TIMEOUT_MS = 6_000L

    /** Smallest useful remaining budget for a final attempt to be worth starting. */
    const val MIN_ATTEMPT_MS = 2_000L
}
