/*
 * End-to-end checks of the buzz button: each test launches the app under Robolectric, mostly
 * against the stub backend process from AppDriver.backend, and reads outcomes only from on-screen
 * text on Home and in Diagnostics, which ⚙ opens. The Home wording and the Diagnostics line are
 * checked for the same buzz, so changing either wording breaks these tests.
 */
package be.jalbetor

import be.jalbetor.AppDriver.Companion.backend
import be.jalbetor.AppDriver.Companion.http
import be.jalbetor.AppDriver.Companion.launch
import be.jalbetor.AppDriver.Companion.nothingListening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuzzTest {
    @After fun close() = AppDriver.closeAll()

    @Test
    fun buzzRobinShowsEachOutcomeAndDiagnosticsShowsTheLastLine() {
        val app = launch()
        app.click("Buzz Robin")
        app.waitFor("Not sent. Buzzing isn't set up. Ask Robin.")

        val b = backend()
        app.signIn(b.url, b.token)
        app.click("Buzz Robin")
        app.waitFor("Sent. Robin's phone got it.")
        app.click("Buzz Robin")   // again within the cooldown: answered on the phone
        app.waitFor("Already sent. He was buzzed 0 s ago.")
        app.click("⚙")
        app.waitFor("not sent: cooldown, buzzed 0 s ago (this device)")
        assertTrue(app.texts().toString(), app.shows("Buzz Jamie"))
    }

    @Test
    fun buzzRobinAfterSomeoneElseIsAlreadySent() {
        val b = backend()
        // This buzz goes straight to the backend as another device would send it, so the app's own
        // buzz lands in the server's cooldown although the app has not buzzed yet; the Diagnostics
        // line then names the backend's label.
        assertEquals(200, http("POST", "${b.url}/api/v1/buzz", b.token, """{"source":"watch","sent_at":1}""").first)
        val app = launch().signIn(b.url, b.token)
        app.click("Buzz Robin")
        app.waitFor("Already sent. He was buzzed ")
        app.click("⚙")
        app.waitFor(" s ago by Robin's phone")
    }

    @Test
    fun buzzRobinIsNotSentWhenRefusedOrUnreachable() {
        val b = backend()
        // The third argument replaces the default "Signed in as" wait, because the backend is
        // expected to answer this token with HTTP 401.
        val app = launch().signIn(b.url, "jb_revoked", "Refused by Bramble")
        app.click("Buzz Robin")
        app.waitFor("Not sent. Buzzing isn't set up. Ask Robin.")
        app.click("⚙")
        app.waitFor("failed NOT_ALLOWED via")
        assertTrue(app.shows("1 try: HTTP 401"))

        app.type("Jalbetor URL", nothingListening())
        app.click("Save")
        app.click("Back")
        app.click("Buzz Robin")
        // A larger step moves looper time a second per loop, so the unreachable URL can reach its
        // final text before the 20 s wall-clock limit of waitFor.
        app.waitFor("Not sent. Couldn't reach the server. Call him?", stepMs = 1000)
    }
}
