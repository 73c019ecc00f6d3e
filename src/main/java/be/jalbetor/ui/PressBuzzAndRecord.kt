package be.jalbetor.ui

import androidx.compose.runtime.MutableState

import be.jalbetor.ui.buzz.BuzzUi
import be.jalbetor.ui.buzz.PhoneBuzz

/**
 * Press the buzz, show its outcome in [buzzUi], then record the latest local
 * diagnostics in [buzzLast].
 */
suspend fun pressBuzzAndRecord(
  buzz: PhoneBuzz,
  buzzUi: MutableState<BuzzUi>,
  buzzLast: MutableState<String?>,
) {
  buzzUi.value = BuzzUi.Done(buzz.press())
  // Read only after press returns; if press throws, neither buzzUi nor buzzLast changes.
  buzzLast.value = buzz.lastDiagnostics()
}
