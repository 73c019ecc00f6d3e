package be.jalbetor.scan

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import be.jalbetor.ibeacon.APPLE_COMPANY_ID
import be.jalbetor.ibeacon.PHAROS_UUID
import be.jalbetor.ibeacon.parseIBeacon
import be.jalbetor.nudge.Notifier
import be.jalbetor.nudge.NudgeJobs
import be.jalbetor.power.BatteryWatcher
import be.jalbetor.state.Action
import be.jalbetor.state.NudgeState
import be.jalbetor.state.Sample

/**
 * Receives the PendingIntent from BeaconScanner.
 *
 * State logic lives in NudgeState; this class collects inputs and dispatches actions.
 */
class BeaconScanReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val now = System.currentTimeMillis()
        val state = NudgeState.of(context)

        // The lookup defaults to -1 when the intent has no error extra. Any other value means this
        // delivery reports a scan failure instead of results.
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1)
        if (errorCode != -1) {
            // A scan failure lands here. Record it and re-register.
            state.noteArmed(now, errorCode)
            BeaconScanner.arm(context)
            return
        }

        // A missing result list becomes an empty list. That delivery still reaches NudgeState,
        // with zero samples.
        val results = intent.getParcelableArrayListExtra<ScanResult>(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
        ).orEmpty()

        // timestampNanos tracks elapsed realtime, not the wall clock, so convert the
        // sample age to wall-clock time. The age is clamped to 0..20 s so a timestamp
        // ahead of elapsedRealtime never pushes observedAt into the future.
        // Only adverts carrying the expected iBeacon UUID become samples.
        val nowElapsed = SystemClock.elapsedRealtime()
        val samples = results.mapNotNull { sr ->
            val beacon = parseIBeacon(sr.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID))
            if (beacon != null && beacon.uuid.equals(PHAROS_UUID, ignoreCase = true)) {
                // Example: nowElapsed 100_000 ms and timestampNanos 95_000_000_000 give an age of
                // 5_000 ms, so observedAt is now - 5_000. Anything older than 20 s counts as
                // exactly 20 s old.
                val ageMs = (nowElapsed - sr.timestampNanos / 1_000_000L).coerceIn(0, 20_000)
                Sample(atMs = now - ageMs, rssi = sr.rssi)
            } else null
        }
        val battery = BatteryWatcher.read(context)
        // Battery is read once per delivery, so NudgeState sees one consistent pct/charging pair.
        when (state.onScanDelivery(samples, battery.pct, battery.charging, now)) {
            Action.FIRE -> {
                Notifier.fire(context, battery.pct)
                NudgeJobs.scheduleChargingCancel(context)
            }
            Action.CANCEL -> {
                Notifier.cancel(context)
                NudgeJobs.cancelChargingCancel(context)
            }
            Action.NONE -> { /* nothing */ }
        }
        // Runs after every result delivery, whatever the action. The error path returns before
        // this point and re-arms instead.
        NudgeJobs.scheduleKeepalive(context)
    }
}
