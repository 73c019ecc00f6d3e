package be.jalbetor.ui.charge

/** Everything the home screen displays. */
data class HomeStatus(
    val headline: String,
    val mood: Mood,
    /** Extra paragraph, only when it is not obvious from the headline. */
    val detail: String?,
    /** "Jalbetor can hear you by the charger." — null when there is nothing to say about it. */
    val nearness: String?,
    /** "You're at 23%, charging." — null when there is no snapshot yet. */
    val battery: String?,
    /** The single thing to fix, if any. */
    val ask: Ask?,
)
