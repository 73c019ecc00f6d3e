@file:JvmName("ChargeNudgeKt")

package be.jalbetor.ui.charge

import be.jalbetor.state.Rule

/** Step and allowed bounds of the nudge threshold, in percent. */

const val THRESHOLD_STEP_PCT = 5

/**
 * Inclusive bounds, so stepping by 5 gives eleven values: 10, 15, …, 60.
 */
val thresholdRange = Rule.MIN_THRESHOLD_PCT..Rule.MAX_THRESHOLD_PCT
