package be.jalbetor.ui.charge

import be.jalbetor.state.NudgeSnapshot

/** Every read off the phone the charge nudge needs: state, battery and permissions. */
interface ChargeNudge {
    fun snapshot(): NudgeSnapshot

    fun readiness(): Readiness

    /**
     * The Android version reads and writes this straight through to persisted state.
     */
    var thresholdPct: Int
}
