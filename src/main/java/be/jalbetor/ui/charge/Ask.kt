package be.jalbetor.ui.charge

/** One thing the screen needs from you, handed over ready to render. */
data class Ask(
    val severity: Severity,
    val headline: String,
    val detail: String,
    val button: String,
    val fix: Fix,
)
