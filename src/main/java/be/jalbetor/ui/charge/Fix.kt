package be.jalbetor.ui.charge

/** Every thing Jalbetor can ask the user to fix or allow. */
enum class Fix {
    TURN_ON_BLUETOOTH,

    TURN_ON_LOCATION,

    /** The one combined scan-and-location consent. */
    GRANT_SCAN_AND_LOCATION,

    GRANT_PRECISE_LOCATION,
    GRANT_BACKGROUND_LOCATION,
    /**
     * Shared by all three notification blocks in firstAsk.
     */
    GRANT_NOTIFICATIONS,
    ALLOW_UNRESTRICTED_BATTERY,
}
