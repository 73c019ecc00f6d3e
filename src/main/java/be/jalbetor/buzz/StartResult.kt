/*
 * A start attempt ends Started with a ticket, Busy, or Failed with a reason.
 */
package be.jalbetor.buzz

sealed interface StartResult {
    data class Started(val ticket: PairingTicket) : StartResult
    data object Busy : StartResult
    data class Failed(val why: String) : StartResult
}
