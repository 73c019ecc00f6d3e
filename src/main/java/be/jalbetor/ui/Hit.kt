package be.jalbetor.ui

/** One presence reading: when, and how strong. */
internal data class Hit(val atMs: Long, val rssi: Int)
