package be.jalbetor.buzz

/** The outcome the screen renders. */
sealed interface BuzzResult {
    /** A 2xx answer: the buzz got through. [via] names the route that got through. */
    data class Sent(val attempts: Int, val via: String, val elapsedMs: Long) : BuzzResult

    /** Already buzzed within the cooldown. Not an error to the user. */
    data class AlreadyBuzzed(val secondsAgo: Long, val by: String? = null) : BuzzResult

    /** The buzz did not get through this time. */
    data class Failed(val reason: FailReason, val attempts: Int, val via: String?, val detail: String) : BuzzResult
}
