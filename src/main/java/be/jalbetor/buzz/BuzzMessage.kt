package be.jalbetor.buzz

/** The one-line message for the screen. Calm, no exclamation, never "error". */
data class BuzzMessage(
    val headline: String,
    val hint: String?,
    /** Whether the outcome is a positive one. */
    val ok: Boolean,
)
