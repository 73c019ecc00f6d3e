/*
 * Backs the charge nudge with live Android reads through the ChargeNudge interface. snapshot
 * combines the persisted nudge state with the current time and a fresh battery reading. readiness
 * gathers the Bluetooth, location, permission, notification, doze and scan-registration checks
 * into one Readiness. thresholdPct reads and writes straight through to the stored state, and each
 * call reads afresh instead of caching results.
 */
package be.jalbetor.ui.charge

import android.Manifest
import android.content.Context

import be.jalbetor.power.BatteryWatcher
import be.jalbetor.scan.BeaconScanner
import be.jalbetor.scan.Permissions
import be.jalbetor.state.NudgeSnapshot
import be.jalbetor.state.NudgeState

/** The Android half: persisted nudge state, granted permissions and the battery reading. */
class AndroidChargeNudge(ctx: Context) : ChargeNudge {
    private val app = ctx.applicationContext
    private val state = NudgeState.of(app)

    override fun snapshot(): NudgeSnapshot {
        val b = BatteryWatcher.read(app)
        return state.snapshot(System.currentTimeMillis(), b.pct, b.charging)
    }

    override fun readiness() =
        Readiness(
            bluetoothOn = Permissions.btOn(app),
            locationServicesOn = Permissions.locationOn(app),
            scanPermission = Permissions.has(app, Manifest.permission.BLUETOOTH_SCAN),
            preciseLocation = Permissions.has(app, Manifest.permission.ACCESS_FINE_LOCATION),
            approximateOnly = Permissions.coarseOnly(app),
            backgroundLocation = Permissions.backgroundLocationOk(app),
            notificationBlock = Permissions.notificationBlock(app),
            dozeExempt = Permissions.dozeExempt(app),
            scanRegistered = BeaconScanner.isRegistered(app),
        )

    override var thresholdPct: Int
        get() = state.getThresholdPct()
        set(v) {
            // The value is passed on unchanged, with no rounding to the step or clamping to the
            // range here.
            state.setThresholdPct(v)
        }
}
