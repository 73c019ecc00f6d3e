/*
 * Bundles fifteen read-only values into one data class, which generates equality, hashing, copy
 * and toString from all of them.
 */
package be.jalbetor.state

/**
 * Only medianDbm is nullable, so a snapshot can hold no median.
 */
data class NudgeSnapshot(
    val lastPacketMs: Long,
    val medianDbm: Int?,
    val samples: Int,
    val present: Boolean,
    val dwellMs: Long,
    val batteryPct: Int,
    val charging: Boolean,
    val thresholdPct: Int,
    val cooldownRemainingMs: Long,
    val lastFiredMs: Long,
    val lastArmedMs: Long,
    val lastDeliveryMs: Long,
    val firedThisEpisode: Boolean,
    val notifiedThisEpisode: Boolean,
    val lastScanError: Int,
)
