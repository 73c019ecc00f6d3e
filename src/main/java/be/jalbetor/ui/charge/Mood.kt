package be.jalbetor.ui.charge

/** Overall feel of the home status. */
enum class Mood {
    /** Watching, nothing urgent. */
    WORKING,

    /** Waking up, not hearing the beacon, or stopped watching. */
    UNSURE,

    /** Cannot watch, or cannot reach you. */
    NEEDS_YOU,
}
