/*
 * Unit tests of Buzzer on a fake clock: now moves only when the injected sleep runs or a fake
 * transport call claims time, so retry counts, back-off sleeps, per-attempt timeouts and elapsed
 * times come out exact. Each transport logs the timeout it was given, which also shows whether any
 * request was made at all.
 */
package be.jalbetor

import be.jalbetor.buzz.BuzzResult
import be.jalbetor.buzz.BuzzTransport
import be.jalbetor.buzz.BuzzWording
import be.jalbetor.buzz.Buzzer
import be.jalbetor.buzz.FailReason
import be.jalbetor.buzz.TransportOutcome
import org.junit.Assert.assertEquals
import org.junit.Test

class BuzzerTest {
    private var now = 1_000_000L
    private val sleeps = mutableListOf<Long>()
    private val timeouts = mutableListOf<Long>()
    private val buzzer = Buzzer(nowMs = { now }, sleepMs = { sleeps += it; now += it })

    /** A transport that answers [answers] in turn (the last one repeats), each taking [takesMs]. */
    private fun transport(vararg answers: TransportOutcome, takesMs: Long = 0) = BuzzTransport { timeout ->
        timeouts += timeout
        now += takesMs
        // The answer index comes from the shared timeouts count: with answers (503, 204) the first
        // call gets index 0, the second index 1, and every later call stays on 1. Because the
        // count is shared, a new transport starts at its first answer only if timeouts was cleared
        // before it.
        answers[minOf(timeouts.size, answers.size) - 1]
    }

    private fun answered(code: Int, body: String = "") = TransportOutcome.Answered(code, "Wi-Fi", body)

    @Test
    fun theLocalCooldownAndEnrolmentAnswerWithoutPosting() {
        val t = transport(answered(200))
        // 12 500 ms since the last buzz is expected to show as 12 whole seconds of local cooldown.
        assertEquals(BuzzResult.AlreadyBuzzed(12), buzzer.buzz(t, true, now - 12_500))
        assertEquals(FailReason.NOT_SET_UP, (buzzer.buzz(t, false, null) as BuzzResult.Failed).reason)
        assertEquals(0, timeouts.size)
        assertEquals(BuzzResult.Sent(1, "Wi-Fi", 0), buzzer.buzz(t, true, now - 20_000))
        // A last-buzz time 5 s in the future must not hold the buzz back.
        assertEquals(BuzzResult.Sent(1, "Wi-Fi", 0), buzzer.buzz(transport(answered(200)), true, now + 5_000))   // clock set back
    }

    @Test
    fun instantFailuresBackOffUntilTheDeadline() {
        val r = buzzer.buzz(transport(TransportOutcome.Unreachable("ConnectException", "Wi-Fi")), true, null)
        assertEquals(BuzzResult.Failed(FailReason.UNREACHABLE, 6, "Wi-Fi", "ConnectException"), r)
        // Five back-off sleeps fall between six instant failures, growing by a second each and
        // then capped at 3 000 ms.
        assertEquals(listOf(1_000L, 2_000L, 3_000L, 3_000L, 3_000L), sleeps)
        assertEquals("Not sent", BuzzWording.message(r).headline)
        assertEquals("failed UNREACHABLE via Wi-Fi, 6 tries: ConnectException", BuzzWording.diagnostics(r))
    }

    @Test
    fun slowAttemptsAreCappedByTheRemainingBudget() {
        val r = buzzer.buzz(transport(answered(503), takesMs = 5_000), true, null)
        // Each attempt claims 5 000 ms; the third is expected to get only 2 000 ms of timeout, the
        // part of the overall budget still left.
        assertEquals(listOf(6_000L, 6_000L, 2_000L), timeouts)
        assertEquals(BuzzResult.Failed(FailReason.UNREACHABLE, 3, "Wi-Fi", "HTTP 503"), r)
    }

    @Test
    fun eachAnswerMapsToItsResultAndWords() {
        // Clearing timeouts after each buzz restarts the answer index for the next transport.
        fun buzz(vararg a: TransportOutcome) = buzzer.buzz(transport(*a), true, null).also { timeouts.clear() }

        val sent = buzz(answered(503), answered(204))
        // The 1 000 ms elapsed can only come from the fake sleep between the 503 and the 204,
        // since neither call claims time.
        assertEquals(BuzzResult.Sent(2, "Wi-Fi", 1_000), sent)
        assertEquals("Robin's phone got it.", BuzzWording.message(sent).hint)
        assertEquals("sent via Wi-Fi, 2 tries, 1.0 s", BuzzWording.diagnostics(sent))

        val already = buzz(answered(409, """{"seconds_ago": 7, "by": "Robin's watch"}"""))
        assertEquals(BuzzResult.AlreadyBuzzed(7, "Robin's watch"), already)
        assertEquals("He was buzzed 7 s ago.", BuzzWording.message(already).hint)
        assertEquals("not sent: cooldown, buzzed 7 s ago by Robin's watch", BuzzWording.diagnostics(already))
        // A 409 with an empty body falls back to zero seconds and no name.
        assertEquals(BuzzResult.AlreadyBuzzed(0, null), buzz(answered(409)))

        for (code in listOf(401, 403)) {
            val refused = buzz(answered(code))
            assertEquals(BuzzResult.Failed(FailReason.NOT_ALLOWED, 1, "Wi-Fi", "HTTP $code"), refused)
            assertEquals("Buzzing isn't set up. Ask Robin.", BuzzWording.message(refused).hint)
        }
        val missing = buzz(answered(404))
        assertEquals(FailReason.NOT_SET_UP, (missing as BuzzResult.Failed).reason)
        assertEquals("failed NOT_SET_UP via Wi-Fi, 1 try: HTTP 404: endpoint not deployed", BuzzWording.diagnostics(missing))
        val limited = buzz(answered(429))
        assertEquals(FailReason.RATE_LIMITED, (limited as BuzzResult.Failed).reason)
        assertEquals("Too many buzzes. Wait a minute.", BuzzWording.message(limited).hint)
    }
}
