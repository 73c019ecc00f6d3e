/*
 * Holds the pairing code, claim credential and expiry in seconds.
 */
package be.jalbetor.buzz

data class PairingTicket(
    val code: String,
    val pollToken: String,
    val expiresInSeconds: Long,
)
