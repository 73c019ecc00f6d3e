package be.jalbetor.ui.charge

import be.jalbetor.state.NudgeSnapshot
import be.jalbetor.state.Rule

/** Every read off the phone the charge nudge needs: state, battery and permissions. */
interface ChargeNudge {
    fun snapshot(): NudgeSnapshot

    fun readiness(): Readiness

    /**
     * The Android version reads and writes this straight through to persisted state.
     */
    var thresholdPct: Int
}

/** Step and allowed bounds of the nudge threshold, in percent. */

const val THRESHOLD_STEP_PCT = 5

/**
 * Inclusive bounds, so stepping by 5 gives eleven values: 10, 15, …, 60.
 */
val thresholdRange = Rule.MIN_THRESHOLD_PCT..Rule.MAX_THRESHOLD_PCT
