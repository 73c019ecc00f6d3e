package be.jalbetor.buzz

/**
 * Paths, status codes and timing of the pairing endpoints.
 */
object PairingContract {
    /** Open a pairing window; yields the code to display + the claim credential. */
    const val PATH_START = "/api/v1/jalbetor/pair"

    /** Collect the minted token with the poll token (or the current verdict). */
    const val PATH_CLAIM = "/api/v1/jalbetor/pair/claim"

    const val HTTP_CREATED = 201
    const val HTTP_TOO_MANY = 429
    const val HTTP_OK = 200
    const val HTTP_PENDING = 202
    const val HTTP_GONE = 410
    const val HTTP_NOT_FOUND = 404

    /** Interval between claim polls. */
    const val POLL_EVERY_MS = 5000L
}
