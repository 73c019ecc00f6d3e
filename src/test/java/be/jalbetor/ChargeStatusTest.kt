/*
 * Tests the pure status logic behind Home: firstAsk picks the single fix to ask for from a
 * Readiness, and statusFor turns a Readiness plus the latest NudgeSnapshot into headline, mood,
 * nearness, battery line and ask. The fixtures stand for a fully ready phone and a snapshot heard
 * 5 s ago at 20% against a 30% threshold, not charging and with no cooldown; each assertion
 * changes one or two fields from there. The injected formatter writes a timestamp as "at <ms>", so
 * expected text can hold the raw value.
 */
package be.jalbetor

import be.jalbetor.scan.Permissions.NotifyBlock
import be.jalbetor.state.NudgeSnapshot
import be.jalbetor.ui.charge.Fix
import be.jalbetor.ui.charge.Mood
import be.jalbetor.ui.charge.Readiness
import be.jalbetor.ui.charge.Severity
import be.jalbetor.ui.charge.firstAsk
import be.jalbetor.ui.charge.statusFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChargeStatusTest {
    private val ready = Readiness(
        bluetoothOn = true, locationServicesOn = true, scanPermission = true, preciseLocation = true,
        approximateOnly = false, backgroundLocation = true, notificationBlock = null, dozeExempt = true,
        scanRegistered = true,
    )
    private val now = 10_000_000L
    private val heard = NudgeSnapshot(
        lastPacketMs = now - 5_000, medianDbm = -70, samples = 5, present = true, dwellMs = 30_000,
        batteryPct = 20, charging = false, thresholdPct = 30, cooldownRemainingMs = 0, lastFiredMs = 0,
        lastArmedMs = now - 60_000, lastDeliveryMs = now - 5_000, firedThisEpisode = false,
        notifiedThisEpisode = false, lastScanError = 0,
    )
    private fun status(r: Readiness = ready, s: NudgeSnapshot? = heard) = statusFor(r, s, now) { "at $it" }

    @Test
    fun firstAskNamesTheMostBasicMissingThing() {
        var r = ready.copy(
            bluetoothOn = false, locationServicesOn = false, scanPermission = false, preciseLocation = false,
            backgroundLocation = false, notificationBlock = NotifyBlock.PERMISSION, dozeExempt = false,
        )
        // firstAsk is recorded before each step, so the list shows which missing item outranks the
        // rest.
        val order = mutableListOf<Pair<Fix, String>>()
        // Each step repairs only the item just asked for; the approximateOnly step moves the ask
        // from Allow to Choose Precise, and the CHANNEL_SILENCED step shows that a silenced
        // channel still asks for notifications.
        val steps = listOf<(Readiness) -> Readiness>(
            { it.copy(bluetoothOn = true) }, { it.copy(locationServicesOn = true) }, { it.copy(scanPermission = true) },
            { it.copy(approximateOnly = true) }, { it.copy(preciseLocation = true, approximateOnly = false) },
            { it.copy(backgroundLocation = true) }, { it.copy(notificationBlock = NotifyBlock.CHANNEL_SILENCED) },
            { it.copy(notificationBlock = null) }, { it.copy(dozeExempt = true) },
        )
        for (step in steps) {
            order += firstAsk(r)!!.let { it.fix to it.button }
            r = step(r)
        }
        // After all nine steps nothing is left to ask; scanRegistered is never touched and stays
        // true.
        assertNull(firstAsk(r))
        assertEquals(
            listOf(Fix.TURN_ON_BLUETOOTH to "Turn on Bluetooth", Fix.TURN_ON_LOCATION to "Turn on Location",
                Fix.GRANT_SCAN_AND_LOCATION to "Allow", Fix.GRANT_SCAN_AND_LOCATION to "Allow",
                Fix.GRANT_PRECISE_LOCATION to "Choose Precise", Fix.GRANT_BACKGROUND_LOCATION to "Allow all the time",
                Fix.GRANT_NOTIFICATIONS to "Turn notifications on", Fix.GRANT_NOTIFICATIONS to "Turn notifications on",
                Fix.ALLOW_UNRESTRICTED_BATTERY to "Keep Jalbetor awake"),
            order,
        )
        // Notifications disabled for the whole app rank as CANNOT_REACH_YOU.
        assertEquals(Severity.CANNOT_REACH_YOU, firstAsk(ready.copy(notificationBlock = NotifyBlock.APP_DISABLED))!!.severity)
    }

    @Test
    fun statusForFollowsReadinessAndTheSnapshot() {
        // With Bluetooth off, the battery line shrinks to the bare percentage and leaves out the
        // nearness part.
        status(ready.copy(bluetoothOn = false)).let {
            assertEquals("Jalbetor can't watch — Bluetooth is off.", it.headline)
            assertEquals(Mood.NEEDS_YOU, it.mood)
            assertEquals("You're at 20%.", it.battery)
        }
        assertEquals("Jalbetor is just waking up.", status(s = null).headline)
        assertEquals("Jalbetor can't find your charger spot.", status(s = heard.copy(lastPacketMs = 0)).headline)
        assertEquals("You're plugged in — nothing for Jalbetor to do.", status(s = heard.copy(charging = true)).headline)
        status().let {
            assertEquals("Jalbetor is watching, and you're by the charger.", it.headline)
            assertEquals(Mood.WORKING, it.mood)
            assertEquals("Jalbetor can hear you by the charger.", it.nearness)
            assertEquals("You're at 20% and Jalbetor can hear you by the charger. Plug in when you can.", it.battery)
        }
        val away = heard.copy(present = false)
        // 45 minutes without a packet still reads as watching, while 46 minutes names the last
        // packet time through the formatter, so the cut-off lies between the two.
        assertEquals("Jalbetor is watching.", status(s = away.copy(lastPacketMs = now - 45 * 60_000)).headline)
        assertEquals("Jalbetor hasn't heard your charger spot since at ${now - 46 * 60_000}.",
            status(s = away.copy(lastPacketMs = now - 46 * 60_000)).headline)
        status(ready.copy(notificationBlock = NotifyBlock.PERMISSION)).let {
            assertEquals(Mood.NEEDS_YOU, it.mood)
            assertEquals("You're at 20%.", it.battery)
            assertEquals(Fix.GRANT_NOTIFICATIONS, it.ask!!.fix)
        }
        // A missing battery exemption still raises that ask but leaves the mood at WORKING, unlike
        // the notification block above.
        status(ready.copy(dozeExempt = false)).let {
            assertEquals(Mood.WORKING, it.mood)
            assertEquals(Fix.ALLOW_UNRESTRICTED_BATTERY, it.ask!!.fix)
        }
        // A non-zero lastScanError takes the headline over the battery-exemption ask.
        assertEquals("Jalbetor has stopped watching.", status(ready.copy(dozeExempt = false), heard.copy(lastScanError = -7)).headline)
        assertEquals("Jalbetor has stopped watching, and this one isn't yours to fix.", status(ready.copy(scanRegistered = false)).headline)
    }

    @Test
    fun theBatteryLineFollowsThresholdReminderAndQuiet() {
        fun line(s: NudgeSnapshot) = status(s = s).battery
        // A battery equal to the threshold (30% against 30%) is treated as needing nothing.
        assertEquals("You're at 30% — nothing to do.", line(heard.copy(batteryPct = 30)))
        assertEquals("You're at 20% — Jalbetor has already reminded you once.", line(heard.copy(notifiedThisEpisode = true)))
        // Remaining quiet time is shown in whole units rounded down: 150 min gives 2 h, and 59 min
        // 59.999 s gives 59 min.
        assertEquals("You're at 20%, but you waved Jalbetor off — it'll stay quiet for another 2 h.",
            line(heard.copy(cooldownRemainingMs = 150 * 60_000L)))
        assertEquals("You're at 20%, but you waved Jalbetor off — it'll stay quiet for another 59 min.",
            line(heard.copy(cooldownRemainingMs = 59 * 60_000L + 59_999)))
        // A batteryPct of -1 gives the line saying the battery can't be read.
        assertEquals("Jalbetor can't read your battery just now, so it doesn't know whether to remind you.",
            line(heard.copy(batteryPct = -1)))
        assertEquals("You're at 20%. Jalbetor will remind you once it hears you settled by the charger.",
            line(heard.copy(present = false)))
    }
}
