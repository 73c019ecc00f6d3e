/*
 * Robolectric tests of the background charge reminder as a whole: Phone gives access to the device
 * side (Bluetooth adapter, scanner, job scheduler, notifications) and AppDriver drives the
 * screens. They cover arming the low-power background scan once permissions are granted, posting
 * and cancelling the reminder, the keepalive and charging-cancel jobs, the quiet period after a
 * dismissal, and the Home and Diagnostics screens. State such as the nudge-state preferences and
 * the scanner's active scans carries over between steps inside a test, so the order of calls in
 * each test matters.
 */
package be.jalbetor

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.provider.Settings
import be.jalbetor.AppDriver.Companion.app
import be.jalbetor.AppDriver.Companion.launch
import be.jalbetor.Phone.title
import be.jalbetor.nudge.NudgeJobs
import be.jalbetor.state.NudgeState
import be.jalbetor.state.Rule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChargeTest {
    @After fun close() = AppDriver.closeAll()

    /**
     * Takes the next activity intent the app started off Robolectric's queue and returns only its
     * action.
     */
    private fun AppDriver.nextStarted(): String? = shadowOf(activity).nextStartedActivity?.action

    @Test
    fun startMakesTheChannelSchedulesTheKeepaliveAsksAndArmsOnceGranted() {
        // The channel is checked before any activity launches, so it must already exist at that
        // point.
        assertEquals("Charge reminder", Phone.notifications.getNotificationChannel("jalbetor-v1").name)
        shadowOf(Phone.adapter).setEnabled(true)
        val ui = launch()
        assertEquals(30 * 60_000L, Phone.jobs.getPendingJob(NudgeJobs.JOB_KEEPALIVE)!!.intervalMillis)
        // The permission request is only recorded, so the test grants the permissions itself and
        // calls onRequestPermissionsResult with every result granted in place of the system
        // dialog.
        val asked = shadowOf(ui.activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in asked.requestedPermissions)
        assertNull(Phone.armed)

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        ui.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ui.settle()
        // Only the scan registered with a PendingIntent is picked, so a callback scan running
        // alongside does not match.
        val scan = shadowOf(Phone.scanner).activeScans.single { it.pendingIntent() != null }
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings()!!.scanMode)
        assertEquals(1, scan.scanFilters().size)
        ui.click("⚙")
        assertTrue(ui.shows("arm result: armed (low power, unbatched)"))
    }

    @Test
    fun sittingByTheBeaconWithALowBatteryPostsTheReminderAndChargingCancelsIt() {
        Phone.ready(batteryPct = 20)
        launch()
        Phone.satFor(100, batteryPct = 20)
        Phone.deliver(Phone.scanResult(-72))
        assertNull(Phone.reminder)   // near for 90 s so far
        Phone.satFor(130, batteryPct = 20)
        // The second result carries a different UUID, so the batch holds more than one advertiser.
        Phone.deliver(Phone.scanResult(-72), Phone.scanResult(-60, uuid = "00000000-0000-0000-0000-000000000001"))
        val reminder = Phone.reminder!!
        assertEquals("Battery 20% — the charger is right there", reminder.title)
        assertEquals("Not now", reminder.actions.single().title)
        // While the reminder is up a charging-cancel job is pending; charging then removes both.
        assertNotNull(Phone.jobs.getPendingJob(NudgeJobs.JOB_CHARGING_CANCEL))

        Phone.battery(25, charging = true)
        Phone.deliver(Phone.scanResult(-70))
        assertNull(Phone.reminder)
        assertNull(Phone.jobs.getPendingJob(NudgeJobs.JOB_CHARGING_CANCEL))
    }

    @Test
    fun theKeepaliveJobRearmsAndTicksAndTheChargingJobCancels() {
        Phone.ready(batteryPct = 50)
        launch()
        Phone.satFor(130, batteryPct = 50)   // near long enough, but the battery was fine
        Phone.scanner.stopScan(Phone.armed)   // the system dropped the scan
        Phone.battery(20, charging = false)
        Phone.runJob(NudgeJobs.JOB_KEEPALIVE)
        assertNotNull(Phone.armed)
        assertEquals("Battery 20% — the charger is right there", Phone.reminder!!.title)
        assertNotNull(Phone.jobs.getPendingJob(NudgeJobs.JOB_CHARGING_CANCEL))

        Phone.runJob(NudgeJobs.JOB_CHARGING_CANCEL)
        assertNull(Phone.reminder)
    }

    @Test
    fun notNowAndASwipeQuietTheReminderForFourHours() {
        Phone.ready()
        launch()
        for (dismiss in listOf<(Notification) -> PendingIntent>({ it.actions.single().actionIntent }, { it.deleteIntent })) {
            // Clearing the stored nudge state before each round keeps the first dismissal's quiet
            // period from holding back the second reminder.
            app.getSharedPreferences("nudge-state", 0).edit().clear().commit()
            Phone.satFor(130, batteryPct = 20)
            Phone.deliver(Phone.scanResult(-70))
            dismiss(Phone.reminder!!).send()
            Phone.idle()
            assertNull(Phone.reminder)
            assertNull(Phone.jobs.getPendingJob(NudgeJobs.JOB_CHARGING_CANCEL))
            // snapshot is read with the real clock, so the remaining quiet time may be up to 10 s
            // short of COOLDOWN_MS.
            val quiet = NudgeState.of(app).snapshot(System.currentTimeMillis(), 20, false).cooldownRemainingMs
            assertTrue(quiet in Rule.COOLDOWN_MS - 10_000..Rule.COOLDOWN_MS)
        }
    }

    @Test
    fun homeShowsTheStatusAndTheAskCardRunsItsFix() {
        val ui = launch()
        assertTrue(ui.shows("Jalbetor can't watch — Bluetooth is off."))
        ui.click("Turn on Bluetooth")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, ui.nextStarted())

        shadowOf(Phone.adapter).setEnabled(true)
        // Once Bluetooth is on, the next ask is the permission card whose button is "Allow".
        ui.waitFor("it hasn't been allowed to yet")
        ui.click("Allow")
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(ui.activity).lastRequestedPermission.requestedPermissions)

        Phone.ready()
        // The battery-optimisation exemption is removed after Phone.ready, and the activity goes
        // through pause and resume before the charger-spot headline and the ask to keep the app
        // awake are expected.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        ui.controller.pause().resume()
        ui.waitFor("Jalbetor can't find your charger spot.")
        ui.click("Keep Jalbetor awake")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ui.nextStarted())

        Phone.satFor(20, batteryPct = 20)
        Phone.deliver(Phone.scanResult(-70))
        ui.waitFor("Jalbetor is watching, and you're by the charger.")
        assertTrue(ui.shows("Jalbetor can hear you by the charger."))
        assertTrue(ui.shows("You're at 20% and Jalbetor can hear you by the charger. Plug in when you can."))
    }

    @Test
    fun theThresholdStepsByFiveWithinTenToSixtyAndIsStored() {
        val ui = launch()
        // The threshold starts at 30, so one + gives 35; six more would reach 65 but stop at 60,
        // and twelve − from 60 would reach 0 but stop at 10.
        ui.click("+")
        assertTrue(ui.shows("35%"))
        assertEquals(35, NudgeState.of(app).getThresholdPct())
        repeat(6) { ui.click("+") }
        assertTrue(ui.shows("60%"))
        repeat(12) { ui.click("−") }
        assertTrue(ui.shows("10%"))
        assertEquals(10, NudgeState.of(app).getThresholdPct())
    }

    @Test
    fun diagnosticsShowsTheStateAndItsButtonsWork() {
        Phone.ready(batteryPct = 42)
        val ui = launch()
        ui.click("⚙")
        assertTrue(ui.shows("background scan registered: yes"))
        assertTrue(ui.shows("PHAROS — not heard"))
        // The single callback scan gets a -66 dBm result directly, which Diagnostics is then
        // expected to show as heard, in the signal line and as the one row of other advertisers.
        shadowOf(Phone.scanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Phone.scanResult(-66))
        ui.settle()
        assertTrue(ui.shows("PHAROS — heard right now"))
        assertTrue(ui.shows("-66 dBm"))
        assertTrue(ui.shows("Everything else advertising (1)"))
        assertTrue(ui.shows("▶ -66 dBm  C0:FF:EE:00:00:01  iBeacon 1/2"))

        ui.click("Test nudge")
        assertEquals("Battery 42% — the charger is right there", Phone.reminder!!.title)
        // Stopping the armed scan first makes the Re-arm button's effect visible through
        // Phone.armed.
        Phone.scanner.stopScan(Phone.armed)
        ui.click("Re-arm scan")
        assertNotNull(Phone.armed)
        ui.click("App settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ui.nextStarted())
    }
}
