/*
 * Tests how this phone gets and checks its device token, and how it approves a watch. The UI tests
 * launch the app through AppDriver against a backend. They cover an enrol link (cold start and
 * while open), a pasted token, and pairing by a six-digit code that is approved over HTTP or left
 * to expire. They also cover approving a code for a watch, asserting the sentence shown for each
 * outcome. The unit tests check which enrol links yield a token. They also point DeviceApi and
 * PairingClient at canned servers, or at a URL with nothing listening, to map each HTTP status to
 * its result type.
 */
package be.jalbetor

import android.content.Intent
import android.net.Uri
import be.jalbetor.AppDriver.Companion.answering
import be.jalbetor.AppDriver.Companion.backend
import be.jalbetor.AppDriver.Companion.http
import be.jalbetor.AppDriver.Companion.launch
import be.jalbetor.AppDriver.Companion.nothingListening
import be.jalbetor.buzz.ClaimResult
import be.jalbetor.buzz.PairingClient
import be.jalbetor.buzz.StartResult
import be.jalbetor.device.Approval
import be.jalbetor.device.DeviceApi
import be.jalbetor.device.DeviceCredential
import be.jalbetor.device.WhoAmI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @After fun close() = AppDriver.closeAll()

    /**
     * Takes the first on-screen text made of exactly six digits, which is taken to be the pairing
     * code.
     */
    private fun shownCode(app: AppDriver): String =
        app.texts().first { it.matches(Regex("\\d{6}")) }

    @Test
    fun enrolLinkAsksThenSavesAndChecksTheToken() {
        val b = backend()
        // Closing straight after pointing the app at the backend means the next launch is a cold
        // start from the link.
        launch().pointAt(b.url)
        AppDriver.closeAll()
        // A cold start from the https link, then the jalbetor: link while the app is open.
        val app = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.example/jalbetor/enroll#token=jb_unknown")))
        assertTrue(app.shows("Enrol this phone?"))
        app.click("Enrol")
        app.waitFor("Refused by Bramble: token unknown or revoked. Enrol again.")
        // newIntent hands a second link, with the token in its query, to the activity that is
        // already running.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jalbetor://enroll?token=${b.token}&from=qr")))
        app.settle()
        app.click("Enrol")
        app.waitFor("Signed in as Robin's phone")
        // After the server accepts it, the token is saved in DeviceCredential.
        assertEquals(b.token, DeviceCredential(app.activity).token)
    }

    @Test
    fun manualSignInChecksWithTheServer() {
        val b = backend()
        // A trailing slash on the URL still signs in.
        val app = launch().signIn("${b.url}/", b.token, "Signed in as Robin's phone")
        app.click("⚙")
        // Saving a pasted token checks it with the server straight away.
        app.type("Device token (paste to replace)", "jb_revoked")
        app.click("Save")
        app.waitFor("Refused by Bramble: token unknown or revoked. Enrol again.")
        app.type("Jalbetor URL", nothingListening())
        app.click("Save")
        app.click("Check sign-in now")
        // When the server can't be reached, the message names the exception class.
        app.waitFor("Couldn't reach Bramble (ConnectException)")
    }

    @Test
    fun signInWithACodeEndsSignedInOnceApproved() {
        val b = backend()
        val app = launch().pointAt(b.url)
        app.click("Sign in with a code instead")
        app.waitFor("Approve this code on Robin's devices page:")
        // Robin approves the code from his own phone.
        val (status, _) = http("POST", "${b.url}/api/v1/jalbetor/pair/approve", b.token, """{"code":"${shownCode(app)}"}""")
        assertEquals(200, status)
        // The app keeps polling for the claim, so the wait steps a second at a time.
        app.waitFor("Signed in as her phone. Reopen the app to load the list.", stepMs = 1000)
        app.waitFor("Signed in as her phone")
        val cred = DeviceCredential(app.activity)
        // The phone ends up with a token of its own, not the approver's.
        assertTrue(cred.token.isNotBlank() && cred.token != b.token)
    }

    @Test
    fun signInWithACodeEndsWhenTheCodeExpires() {
        // The pairing window is one second, so the code expires during the first polls.
        val b = backend(pairingSeconds = 1)
        val app = launch().pointAt(b.url)
        app.click("Sign in with a code instead")
        app.waitFor("The code expired. Ask for a new one.", stepMs = 1000)
        assertTrue(app.shows("Sign in with a code instead"))
        // After expiry the sign-in button is offered again, and no token has been saved.
        assertFalse(DeviceCredential(app.activity).isEnrolled)
    }

    @Test
    fun approveWatchWordsEachOutcome() {
        val b = backend()
        // The watch side starts pairing without a token; the reply carries the code and a
        // poll_token.
        val (_, window) = http("POST", "${b.url}/api/v1/jalbetor/pair", body = """{"label":"Robin's watch"}""")
        val code = PairingClient.field(window, "code")!!
        val app = launch().signIn(b.url, b.token)
        app.click("⚙")
        app.type("Pairing code", code)
        app.click("Approve watch")
        app.waitFor("Approved $code. The watch picks up its sign-in within a few seconds.")
        // Once the phone approves, the watch's claim succeeds and returns the label it asked for.
        val (claimed, reply) = http("POST", "${b.url}/api/v1/jalbetor/pair/claim", body = """{"poll_token":"${PairingClient.field(window, "poll_token")}"}""")
        assertEquals(200, claimed)
        assertEquals("Robin's watch", PairingClient.field(reply, "label"))

        // Reusing the code after it has been claimed yields the no-watch-waiting message.
        app.type("Pairing code", code)   // used up
        app.click("Approve watch")
        app.waitFor("No watch is waiting with $code (expired, or a typo).")

        // With the phone's own token revoked, an approval is refused before any code is checked.
        app.type("Device token (paste to replace)", "jb_revoked")
        app.click("Save")
        app.type("Pairing code", "123456")
        app.click("Approve watch")
        app.waitFor("Refused: this phone's own sign-in is not valid.")

        // Pointing at a URL with nothing listening yields the couldn't-reach message.
        app.type("Jalbetor URL", nothingListening())
        app.click("Save")
        app.type("Pairing code", "123456")
        app.click("Approve watch")
        app.waitFor("Couldn't reach Bramble. Try again.")
    }

    @Test
    fun enrolLinksAreCheckedBySchemeHostAndPath() {
        fun token(link: String) = DeviceCredential.tokenFromEnrollLink(Uri.parse(link))
        assertEquals("abc", token("jalbetor://enroll?token=abc&x=1"))
        // When both are present, the fragment token wins over the query token.
        assertEquals("frag", token("jalbetor://enroll?token=query#token=frag&x=1"))
        assertEquals("abc", token("https://demo.example/jalbetor/enroll#x=1&token=abc"))
        assertNull(token("https://demo.example/jalbetor/enroll?token=abc"))   // https only from the fragment
        // Links with the wrong host, the wrong path, plain http, a jalbetor host other than
        // enroll, or no token all yield null.
        assertNull(token("https://evil.example/jalbetor/enroll#token=abc"))
        assertNull(token("https://demo.example/other#token=abc"))
        assertNull(token("http://demo.example/jalbetor/enroll#token=abc"))
        assertNull(token("jalbetor://other?token=abc"))
        assertNull(token("jalbetor://enroll"))
    }

    @Test
    fun deviceApiMapsEveryAnswer() = runBlocking {
        val cred = DeviceCredential(AppDriver.app)
        fun api(url: String) = DeviceApi(cred.also { it.save("t", url) })
        // A 200 with an unreadable body still counts as enrolled, under the name "?".
        assertEquals(WhoAmI.Enrolled("?"), api(answering(200, "not json")).me())
        assertEquals(WhoAmI.Refused, api(answering(401, "")).me())
        assertEquals(WhoAmI.Unreachable("HTTP 500"), api(answering(500, "")).me())
        // A code with spaces is accepted, and 204 means approved.
        assertEquals(Approval.APPROVED, api(answering(204, "")).approvePairing("12 34 56"))
        assertEquals(Approval.UNKNOWN_CODE, api(answering(404, "")).approvePairing("123456"))
        assertEquals(Approval.REFUSED, api(answering(401, "")).approvePairing("123456"))
        // 403 counts as unreachable, not refused; only 401 is refused.
        assertEquals(Approval.UNREACHABLE, api(answering(403, "")).approvePairing("123456"))
    }

    @Test
    fun pairingClientMapsEveryAnswer() {
        // 429 means busy, and a 201 carrying only a code is unreadable.
        assertEquals(StartResult.Busy, PairingClient(answering(429, "")).start("x"))
        assertEquals(StartResult.Failed("unreadable reply"), PairingClient(answering(201, """{"code":"1"}""")).start("x"))
        assertEquals(StartResult.Failed("unreachable"), PairingClient(nothingListening()).start("x"))
        assertEquals(ClaimResult.Pending, PairingClient(answering(202, "")).claim("p"))
        // Both 410 and 404 end the pairing as expired.
        assertEquals(ClaimResult.Expired, PairingClient(answering(410, "")).claim("p"))
        assertEquals(ClaimResult.Expired, PairingClient(answering(404, "")).claim("p"))
        // A 200 without a token, or any other failing status, leaves the watch to try again, with
        // the reason attached.
        assertEquals(ClaimResult.TryAgain("unreadable reply"), PairingClient(answering(200, "{}")).claim("p"))
        assertEquals(ClaimResult.TryAgain("HTTP 500"), PairingClient(answering(500, "")).claim("p"))
        assertEquals(ClaimResult.Paired("t", "w"), PairingClient(answering(200, """{"token":"t","label":"w"}""")).claim("p"))
    }
}
