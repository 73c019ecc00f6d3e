package be.jalbetor.ui

/** A snapshot of the state shown by the device panel. */
internal data class DevicePanelState(
    val baseUrl: String,
    val status: String,
    val tokenLength: Int,
    val pairing: String?,
    // Sign-in details, when present.
    val signInCode: String?,
    val signInLine: String?,
)
