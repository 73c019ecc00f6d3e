package be.jalbetor.buzz

/** Posts one buzz and classifies what came back. */
fun interface BuzzTransport {
    /**
     * One attempt per call. From Buzzer, timeoutMs is never over ATTEMPT_TIMEOUT_MS or the
     * remaining budget.
     */
    fun post(timeoutMs: Long): TransportOutcome
}
