/*
 * Launches the app under Robolectric via AppDriver, expects "Jalbetor", clicks the gear and
 * expects two diagnostics texts.
 */
package be.jalbetor

import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After fun close() = AppDriver.closeAll()

    @Test
    fun homeShowsAndTheGearOpensDiagnostics() {
        val app = AppDriver.launch()
        // The failure message is app.texts(), reporting what was found.
        assertTrue(app.texts().toString(), app.shows("Jalbetor"))
        app.click("⚙")
        assertTrue(app.shows("Under the bonnet"))
        assertTrue(app.shows("Why nothing is happening"))
    }
}
