package be.jalbetor.buzz

/** What polling the claim returned. */
sealed interface ClaimResult {
    /** Paired: here is this device's token. */
    data class Paired(val token: String, val label: String) : ClaimResult

    /** Not yet: keep waiting. */
    data object Pending : ClaimResult

    /** The claim window ran out. */
    data object Expired : ClaimResult

    /** Network hiccup or an odd answer: keep trying. */
    data class TryAgain(val why: String) : ClaimResult
}
