package be.jalbetor.ui

import androidx.compose.runtime.MutableState
import be.jalbetor.buzz.ClaimResult
import be.jalbetor.buzz.PairingClient
import be.jalbetor.buzz.StartResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Status line texts.
private const val STATUS_CHECKING = "Checking with Nora…"
private const val STATUS_NOT_ENROLLED = "Not signed in"

// The label a phone gives itself when it pairs.
private const val PHONE_PAIRING_LABEL = "her phone"

/** Time of day (HH:mm) from a wall-clock ms. */
internal fun timeOfDay(wallMs: Long): String =
  SimpleDateFormat("HH:mm", Locale.UK).format(Date(wallMs))

/**
 * Ask for a pairing code, show it, poll every five seconds until it is approved or expires,
 * then save the device token together with the base URL.
 */
private suspend fun signInWithCode(
  activity: MainActivity,
  saveDevice: (String, String) -> Unit,
  signInLine: MutableState<String?>,
  signInCode: MutableState<String?>,
) {
  val pairing = PairingClient(activity.cred.baseUrl)
  signInLine.value = "Asking Nora for a code…"
  when (val started = withContext(Dispatchers.IO) { pairing.start(PHONE_PAIRING_LABEL) }) {
    is StartResult.Failed -> signInLine.value = "Couldn't get a code (${started.why})."
    StartResult.Busy -> signInLine.value = "Nora is busy with other sign-ins. Try in a minute."
    is StartResult.Started -> {
      val ticket = started.ticket
      signInCode.value = ticket.code
      signInLine.value = "Waiting for approval…"
      // Deadline from the ticket's lifetime; e.g. 300 s gives now + 300000 ms, about 60 polls at
      // five seconds.
      val deadline = System.currentTimeMillis() + ticket.expiresInSeconds * 1000
      while (System.currentTimeMillis() < deadline) {
        // Waits before each claim, so the first poll comes five seconds after the code is shown;
        // cancelling the coroutine stops here.
        delay(5000L)
        when (val claim = withContext(Dispatchers.IO) { pairing.claim(ticket.pollToken) }) {
          // TryAgain counts as Pending, so a failed poll never ends sign-in early.
          ClaimResult.Pending, is ClaimResult.TryAgain -> Unit // keep waiting
          is ClaimResult.Paired -> {
            saveDevice(claim.token, activity.cred.baseUrl)
            signInCode.value = null
            signInLine.value = "Signed in as ${claim.label}. Reopen the app to load the list."
            return
          }
          ClaimResult.Expired -> {
            signInCode.value = null
            signInLine.value = "The code expired. Ask for a new one."
            return
          }
        }
      }
      // Reached when the local deadline passes without Paired or Expired; same text as a
      // server-side expiry.
      signInCode.value = null
      signInLine.value = "The code expired. Ask for a new one."
    }
  }
}
