/*
 * Drives the nudge state machine directly, with no scanning or notifications involved. Each test
 * feeds single beacon samples through onScanDelivery at whole-second offsets from a fixed base
 * time, then checks the Action returned or the presence flag of a snapshot. Calls within a test
 * build on one another, so they must run in rising time order, except where a test deliberately
 * moves the clock back. The sit helper turns a run of readings every 10 s into the first second
 * that fired, which lets a test assert a dwell length as a plain number.
 */
package be.jalbetor

import be.jalbetor.state.Action
import be.jalbetor.state.NudgeState
import be.jalbetor.state.Rule
import be.jalbetor.state.Sample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NudgeStateTest {
    private val state = NudgeState.of(AppDriver.app)
    private val t0 = 1_000_000_000L
    /**
     * Turns a test second into wall-clock milliseconds, so at(130) is 1_000_130_000.
     */
    private fun at(s: Long) = t0 + s * 1000L
    /**
     * Each reading is delivered at the moment it was heard, with a battery of 20% and no charger
     * unless a test overrides them.
     */
    private fun hear(s: Long, rssi: Int = -70, pct: Int = 20, charging: Boolean = false) =
        state.onScanDelivery(listOf(Sample(at(s), rssi)), pct, charging, at(s))
    private fun present(s: Long) = state.snapshot(at(s), 20, false).present

    /** Hears the beacon every 10 s over [from]..[to] and gives the first second that fired, or null. */
    private fun sit(from: Long, to: Long, rssi: Int = -70, pct: Int = 20, charging: Boolean = false): Long? =
        (from..to step 10).filter { hear(it, rssi, pct, charging) == Action.FIRE }.firstOrNull()

    @Test
    fun theFirstPacketOnlyStartsListeningAndTheDwellFiresAtTwoMinutes() {
        // The very first packet returns NONE, so it never counts toward the dwell on its own.
        assertEquals(Action.NONE, hear(0))
        assertFalse(present(0))
        assertEquals(130L, sit(10, 200))   // near from 10 s on, so 120 s later
        assertTrue(present(130))
    }

    @Test
    fun presenceArmsAtMinus85AndHoldsUntilMinus92() {
        // Seven readings at -86 dBm, just below the arming level, so presence stays off.
        sit(0, 60, rssi = -86)
        assertFalse(present(60))
        sit(70, 80, rssi = -85)
        assertFalse(present(80))   // the -86 readings still weigh in the median
        // Once the -85 readings outnumber the older -86 ones, the median reaches -85 and presence
        // arms.
        sit(90, 130, rssi = -85)
        assertTrue(present(130))
        // -91 dBm is under the arming level but above the release level, so presence holds.
        sit(140, 200, rssi = -91)
        assertTrue(present(200))
        sit(210, 260, rssi = -92)
        assertFalse(present(260))
    }

    @Test
    fun aGapOverFortySecondsEndsTheEpisode() {
        sit(0, 100)
        // This reading comes 41 s after the last one at 100 s, which is just past the 40 s gap
        // that ends an episode.
        hear(141)
        assertFalse(present(141))
        assertEquals(271L, sit(151, 400))   // a new dwell from 151 s
    }

    @Test
    fun onlyABatteryUnderTheThresholdFires() {
        // At 30% the battery is at or above the default threshold, and -1 stands for an unknown
        // level; neither fires.
        assertEquals(null, sit(0, 200, pct = 30))
        assertEquals(null, sit(201, 400, pct = -1))
        state.setThresholdPct(35)
        assertEquals(35, state.getThresholdPct())
        // The episode has been unbroken since 0 s, because the largest gap is 9 s (391 to 400), so
        // at 32% it fires on the first reading.
        assertEquals(400L, sit(400, 420, pct = 32))
        state.setThresholdPct(70)
        // Out-of-range thresholds are clamped to the Rule bounds instead of being rejected.
        assertEquals(Rule.MAX_THRESHOLD_PCT, state.getThresholdPct())
        state.setThresholdPct(5)
        assertEquals(Rule.MIN_THRESHOLD_PCT, state.getThresholdPct())
    }

    @Test
    fun aDismissalQuietsNewEpisodesForFourHours() {
        assertEquals(130L, sit(0, 200))
        state.onDismissed(at(130))
        // The gap from 200 s to 300 s starts a new episode, and the dismissal still keeps it
        // quiet.
        assertEquals(null, sit(300, 600))
        val after = 130 + Rule.COOLDOWN_MS / 1000
        // After the cooldown, a fresh episode listens at after and starts its dwell at after + 10,
        // so it fires at after + 130.
        assertEquals(after + 130, sit(after, after + 200))
    }

    @Test
    fun chargingCancelsAndLatchesTheEpisode() {
        // Charging cancels at once, even on the first packet of an episode.
        assertEquals(Action.CANCEL, hear(0, charging = true))
        assertEquals(null, sit(10, 150, charging = true))
        assertEquals(null, sit(160, 300))   // unplugged, same episode
        // 341 s is 41 s after the last reading at 300 s; the new episode listens there and fires
        // at 341 + 130 = 471.
        assertEquals(471L, sit(341, 500))   // after a gap, a new one may fire
    }

    @Test
    fun aClockSetBackClearsWhatLiesInTheFuture() {
        assertEquals(130L, sit(0, 130))
        // The clock jumps back an hour: the episode, samples and last nudge are from the future.
        val back = -3600L
        assertEquals(Action.NONE, hear(back))
        assertFalse(present(back))
        val s = state.snapshot(at(back), 20, false)
        assertEquals(0L, s.lastFiredMs)
        // Only the reading just heard at back remains, because everything stamped later than it
        // was dropped.
        assertEquals(1, s.samples)
        assertEquals(back + 130, sit(back + 10, back + 200))
    }
}
