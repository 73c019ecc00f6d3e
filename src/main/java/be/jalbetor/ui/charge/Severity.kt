package be.jalbetor.ui.charge

/**
 * How much harm a pending ask does.
 *
 * "CANNOT_WATCH" means Jalbetor is not watching at all. "CANNOT_REACH_YOU" means it watches but
 * cannot notify. "WILL_STOP_SOON" means it works until Android puts it to sleep.
 */
enum class Severity {
    /** Jalbetor is not watching for the charger spot. */
    CANNOT_WATCH,

    /** Jalbetor watches but cannot send its reminder. */
    CANNOT_REACH_YOU,

    /** Works for now, but Android may stop it. */
    WILL_STOP_SOON,
}
