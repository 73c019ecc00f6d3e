package be.jalbetor.buzz

/** The wire contract for the buzz endpoint. */
object BuzzContract {
    /**
     * Path of the buzz endpoint; the response codes below are what it answers.
     */
    const val PATH = "/api/v1/buzz"

    /** Response codes the caller distinguishes. */
    const val HTTP_OK = 200
    const val HTTP_CONFLICT = 409 // already buzzed within the cooldown
    const val HTTP_UNAUTHORIZED = 401
    const val HTTP_FORBIDDEN = 403 // bearer-gated: bad or missing token
    const val HTTP_NOT_FOUND = 404 // endpoint not deployed
    const val HTTP_TOO_MANY = 429 // burst protection

    const val AUTH_HEADER = "Authorization"
    /**
     * The trailing space separates the scheme from the token appended right after it.
     */
    const val AUTH_SCHEME = "Bearer "

    /** Cooldown after a buzz during which no new one is sent. */
    const val SERVER_COOLDOWN_MS = 20_000L
}
