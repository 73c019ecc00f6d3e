/*
 * A transport call either got a status code and optional body or was unreachable with a reason;
 * both record via.
 */
package be.jalbetor.buzz

sealed interface TransportOutcome {
    val via: String
    data class Answered(val code: Int, override val via: String, val body: String = "") : TransportOutcome
    data class Unreachable(val reason: String, override val via: String) : TransportOutcome
}
