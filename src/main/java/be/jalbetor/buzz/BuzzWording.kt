/*
 * Turns each BuzzResult into a calm screen message and a one-line diagnostics string, using
 * exhaustive whens over the sealed result and the FailReason enum.
 */
package be.jalbetor.buzz

import java.util.Locale

/** The buzz screen's words: the action, its states, the outcome messages, and the diagnostics. */
object BuzzWording {
    const val ACTION = "Buzz Robin"
    const val SENDING = "Buzzing Robin…"

    /** The calm one-line message for each outcome. Never "error", never an exclamation. */
    fun message(r: BuzzResult): BuzzMessage = when (r) {
        is BuzzResult.Sent -> BuzzMessage("Sent", "Robin's phone got it.", ok = true)
        is BuzzResult.AlreadyBuzzed -> BuzzMessage(
            "Already sent",
            "He was buzzed ${r.secondsAgo} s ago.",
            ok = true,
        )
        is BuzzResult.Failed -> when (r.reason) {
            // UNREACHABLE covers any burst that ended with no terminal answer, 5xx replies
            // included.
            FailReason.UNREACHABLE -> BuzzMessage("Not sent", "Couldn't reach the server. Call him?", ok = false)
            FailReason.RATE_LIMITED -> BuzzMessage("Not sent", "Too many buzzes. Wait a minute.", ok = false)
            FailReason.NOT_SET_UP -> BuzzMessage("Not sent", "Buzzing isn't set up. Ask Robin.", ok = false)
            // NOT_ALLOWED reads the same as NOT_SET_UP on screen; only diagnostics, which prints
            // the reason name, tells them apart.
            FailReason.NOT_ALLOWED -> BuzzMessage("Not sent", "Buzzing isn't set up. Ask Robin.", ok = false)
        }
    }

    /** Diagnostics line: route, attempts, elapsed. */
    fun diagnostics(r: BuzzResult): String = when (r) {
        is BuzzResult.Sent ->
            "sent via ${r.via}, ${tries(r.attempts)}, ${seconds(r.elapsedMs)}"
        is BuzzResult.AlreadyBuzzed ->
            "not sent: cooldown, buzzed ${r.secondsAgo} s ago${r.by?.let { " by $it" } ?: " (this device)"}"
        is BuzzResult.Failed ->
            "failed ${r.reason.name} via ${r.via ?: "nothing"}, ${tries(r.attempts)}: ${r.detail}"
    }

    /**
     * Singular only for exactly one, so 0 attempts gives "0 tries".
     */
    private fun tries(n: Int) = if (n == 1) "1 try" else "$n tries"

    /**
     * Locale.ROOT keeps a dot as the decimal point in every locale, so 1530 ms gives "1.5 s".
     */
    private fun seconds(ms: Long) = String.format(Locale.ROOT, "%.1f s", ms / 1000.0)
}
