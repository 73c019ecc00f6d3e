package be.jalbetor.ui.shopping

/**
 * Why the last fetch fell short of a fresh read, so the screen can word
 * "can't reach Jalbetor" differently from "please reconnect it".
 */
enum class Trouble {
    /**
     * Only this value leaves the item count as the headline.
     */
    UNREACHABLE,
    SESSION_EXPIRED,
    NOT_SET_UP,
}
