/*
 * UI states for one buzz press: idle, sending, or done with a result.
 */
package be.jalbetor.ui.buzz

import be.jalbetor.buzz.BuzzResult

sealed interface BuzzUi {
    data object Idle : BuzzUi

    data object Sending : BuzzUi

    data class Done(
        val result: BuzzResult,
    ) : BuzzUi
}
