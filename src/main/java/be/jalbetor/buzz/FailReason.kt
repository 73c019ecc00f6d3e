package be.jalbetor.buzz

/**
 * Each value picks the screen's wording in BuzzWording.message.
 */
enum class FailReason {
    /** The device is not enrolled, or the endpoint is not deployed (404). */
    NOT_SET_UP,
    /** 401/403: the server refused the token. */
    NOT_ALLOWED,
    /** 429 burst protection, the caller must wait. */
    RATE_LIMITED,
    /** No attempt got a terminal answer within the deadline. */
    UNREACHABLE,
}
