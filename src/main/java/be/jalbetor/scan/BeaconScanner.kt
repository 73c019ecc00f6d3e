package be.jalbetor.scan

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import be.jalbetor.ibeacon.pharosScanFilter
import be.jalbetor.state.NudgeState

/**
 * Low-power background scanner. REGISTERS (never polls): startScan is called once per armed
 * cycle and results arrive on a PendingIntent, filtered by pharosScanFilter().
 *
 * Two modes, picked at runtime:
 *  - offloaded batching supported: SCAN_MODE_LOW_POWER + CALLBACK_TYPE_ALL_MATCHES + a
 *    REPORT_DELAY_MS report delay, so the chip batches matching adverts and delivers them
 *    together.
 *  - otherwise: plain per-advert delivery.
 */
object BeaconScanner {
    const val ACTION = "be.jalbetor.SCAN_RESULT"
    /**
     * arm, disarm and isRegistered all build their PendingIntent through pendingIntent(). They
     * must share this request code, component and action, or they would address different
     * registrations.
     */
    private const val REQUEST_CODE = 40454
    // Offloaded batch report delay.
    const val REPORT_DELAY_MS = 10_000L

    /**
     * With create = false, FLAG_NO_CREATE returns null when no matching PendingIntent exists. With
     * create = true, FLAG_UPDATE_CURRENT reuses an existing one.
     */
    fun pendingIntent(ctx: Context, create: Boolean): PendingIntent? {
        val intent = Intent(ctx, BeaconScanReceiver::class.java).setAction(ACTION)
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            // Allow the OS to attach the scan result list extra to this intent.
            PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags)
    }

    /**
     * This only reports whether the PendingIntent exists. It does not show whether a scan is
     * running on it.
     */
    fun isRegistered(ctx: Context): Boolean = pendingIntent(ctx, create = false) != null

    /** Register the scan. Returns a status string (permission, BT off, startScan codes)
     *  rather than throwing, so the caller can surface it instead of assuming armed. */
    fun arm(ctx: Context): String {
        val now = System.currentTimeMillis()
        val state = NudgeState.of(ctx)
        if (!Permissions.permsOk(ctx)) {
            // Local failures use negative codes -2 to -7. This keeps them apart from startScan's
            // own results, and -1 stays free because the receiver reads it as "no error".
            state.noteArmed(now, -2)
            return "scan or location permission not granted"
        }
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null) {
            state.noteArmed(now, -3)
            return "no bluetooth adapter"
        }
        if (!adapter.isEnabled) {
            state.noteArmed(now, -4)
            return "bluetooth is off"
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            state.noteArmed(now, -5)
            return "no BLE scanner"
        }

        // Offloaded hardware batching is a hardware capability, not an API level. A chip
        // without it falls back to plain delivery (no report delay).
        val offloaded = adapter.isOffloadedScanBatchingSupported

        val settings = ScanSettings.Builder().apply {
            setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            // A report delay of 0 delivers each matching advert as it arrives, with no batching.
            setReportDelay(if (offloaded) REPORT_DELAY_MS else 0L)
        }.build()
        val pi = pendingIntent(ctx, create = true)
        if (pi == null) {
            state.noteArmed(now, -6)
            return "could not build the PendingIntent"
        }
        // Tear down any registration left on this PendingIntent so a stale one can never
        // survive a re-arm.
        runCatching { scanner.stopScan(pi) }
        // A thrown exception becomes -7. That way every path records a code through noteArmed.
        val code = runCatching { scanner.startScan(listOf(pharosScanFilter()), settings, pi) }.getOrElse { -7 }
        state.noteArmed(now, code)
        // Only code 0 counts as armed. Any other value is reported with its number.
        return if (code == 0) {
            "armed (low power, ${if (offloaded) "batched ${REPORT_DELAY_MS / 1000}s" else "unbatched"})"
        } else {
            "startScan failed, code $code"
        }
    }

    fun disarm(ctx: Context) {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val pi = pendingIntent(ctx, create = false)
        // With no adapter or no PendingIntent, stopScan is skipped. State is still marked disarmed
        // below.
        if (adapter != null && pi != null) {
            // Guards against a BluetoothLeScanner throw while BT is off or racing.
            runCatching { adapter.bluetoothLeScanner?.stopScan(pi) }
        }
        // Always runs, even when nothing was stopped.
        NudgeState.of(ctx).noteDisarmed()
    }
}
