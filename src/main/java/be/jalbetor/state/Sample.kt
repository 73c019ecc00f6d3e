/*
 * One timestamped RSSI reading, which NudgeState persists as an "atMs,rssi" token.
 */
package be.jalbetor.state

data class Sample(val atMs: Long, val rssi: Int)
