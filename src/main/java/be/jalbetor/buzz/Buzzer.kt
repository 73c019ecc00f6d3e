package be.jalbetor.buzz

/**
 * The buzz sequence: a bounded burst of attempts with backoff that stops the instant
 * one gets a terminal answer. Time and sleep are injected so the whole sequence is
 * unit-testable without a device or a network.
 */
class Buzzer(
    private val nowMs: () -> Long,
    private val sleepMs: (Long) -> Unit,
) {
    /**
     * Run a buzz at [nowMs]. [transport] posts once per call and classifies the answer.
     * [configured] is false when the device was never enrolled.
     * [lastSentAtMs] is when this device last sent a buzz (null if never): while that is
     * inside the cooldown, the buzz is answered locally as already sent.
     */
    fun buzz(
        transport: BuzzTransport,
        configured: Boolean,
        lastSentAtMs: Long?,
    ): BuzzResult {
        val start = nowMs()
        if (!configured) {
            // Zero attempts and no route: nothing was posted.
            return BuzzResult.Failed(FailReason.NOT_SET_UP, 0, null, "this device is not enrolled")
        }
        if (lastSentAtMs != null) {
            val since = start - lastSentAtMs
            // A negative gap, from a clock set back, falls outside the range and sends normally.
            if (since in 0 until BuzzContract.SERVER_COOLDOWN_MS) {
                // Truncates: 12_500 ms ago reports 12 s.
                return BuzzResult.AlreadyBuzzed(since / 1000L)
            }
        }
        val deadline = start + BuzzTiming.DEADLINE_MS
        var lastOutcome: TransportOutcome? = null
        var attempt = 0
        while (true) {
            val remaining = deadline - nowMs()
            // Ends the burst once under 2 s of budget remain.
            if (remaining < BuzzTiming.MIN_ATTEMPT_MS) break
            attempt += 1
            // Capping at the remaining budget keeps an attempt from running past the deadline.
            val timeout = minOf(BuzzTiming.ATTEMPT_TIMEOUT_MS, remaining)
            val outcome = transport.post(timeout)
            lastOutcome = outcome
            // Unreachable outcomes and non-terminal codes both fall through to the backoff.
            if (outcome is TransportOutcome.Answered) {
                terminal(outcome, attempt, nowMs() - start)?.let { return it }
            }
            // Waits 1 s, then 2 s, then 3 s for every later attempt. With instant failures,
            // attempts start at 0, 1, 3, 6, 9 and 12 s: six in all.
            val wait = BuzzTiming.BACKOFF_MS.getOrElse(attempt - 1) { BuzzTiming.BACKOFF_MS.last() }
            // Only sleep if another attempt can still fit inside the budget.
            if (deadline - (nowMs() + wait) < BuzzTiming.MIN_ATTEMPT_MS) break
            sleepMs(wait)
        }
        val detail = when (val o = lastOutcome) {
            // Null only when the budget ran out before the first attempt.
            null -> "no time for a single attempt"
            is TransportOutcome.Answered -> "HTTP ${o.code}"
            is TransportOutcome.Unreachable -> o.reason
        }
        // Reported as UNREACHABLE even when the last attempt got an HTTP answer such as 503.
        return BuzzResult.Failed(FailReason.UNREACHABLE, attempt, lastOutcome?.via, detail)
    }

    /** Map an HTTP answer to a terminal result, or null to keep trying. */
    private fun terminal(a: TransportOutcome.Answered, attempts: Int, elapsedMs: Long): BuzzResult? = when {
        a.code in 200..299 -> BuzzResult.Sent(attempts, a.via, elapsedMs)
        a.code == BuzzContract.HTTP_CONFLICT -> alreadyBuzzed(a.body)
        a.code == BuzzContract.HTTP_UNAUTHORIZED || a.code == BuzzContract.HTTP_FORBIDDEN ->
            BuzzResult.Failed(FailReason.NOT_ALLOWED, attempts, a.via, "HTTP ${a.code}")
        a.code == BuzzContract.HTTP_NOT_FOUND ->
            BuzzResult.Failed(FailReason.NOT_SET_UP, attempts, a.via, "HTTP ${a.code}: endpoint not deployed")
        a.code == BuzzContract.HTTP_TOO_MANY ->
            BuzzResult.Failed(FailReason.RATE_LIMITED, attempts, a.via, "HTTP ${a.code}")
        else -> null // 5xx and the rest: try the next attempt
    }

    private fun alreadyBuzzed(body: String): BuzzResult.AlreadyBuzzed {
        // Pull "seconds_ago" and "by" out of the answer body; missing fields default.
        val secondsAgo = SECONDS_AGO.find(body)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // Null when the body has no "by" string.
        val by = BY.find(body)?.groupValues?.get(1)
        return BuzzResult.AlreadyBuzzed(secondsAgo, by)
    }

    private companion object {
        /**
         * Pattern match on the body, not a JSON parse; takes digits only.
         */
        val SECONDS_AGO = Regex("\"seconds_ago\"\\s*:\\s*(\\d+)")
        val BY = Regex("\"by\"\\s*:\\s*\"([^\"]*)\"")
    }
}
