package be.jalbetor

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.os.SystemClock
import be.jalbetor.AppDriver.Companion.app
import be.jalbetor.nudge.NudgeJobService
import be.jalbetor.state.NudgeState
import be.jalbetor.state.Sample
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helper: the phone around the app, set through Robolectric's shadows. */
object Phone {
    const val PHAROS = "8c5396e2-d6a3-4bdb-826d-3aa518021ead"
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val scanner: BluetoothLeScanner get() = adapter.bluetoothLeScanner
    val notifications: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    val jobs: JobScheduler get() = app.getSystemService(JobScheduler::class.java)!!

    /** Everything the background watch needs is granted and switched on. */
    fun ready(batteryPct: Int = 20) {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        battery(batteryPct, charging = false)
    }

    fun battery(pct: Int, charging: Boolean) {
        val bm = app.getSystemService(BatteryManager::class.java)!!
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct)
        shadowOf(bm).setIsCharging(charging)
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_AC else 0)
                .putExtra(BatteryManager.EXTRA_STATUS, if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING),
        )
    }

    /** The bytes a beacon advertises: flags, then Apple's manufacturer data with the iBeacon frame. */
    fun advert(uuid: String = PHAROS, major: Int = 1, minor: Int = 2): ByteArray {
        val u = java.util.UUID.fromString(uuid)
        val frame = java.nio.ByteBuffer.allocate(30)
            .put(byteArrayOf(2, 0x01, 0x06, 26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
            .putLong(u.mostSignificantBits).putLong(u.leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put((-59).toByte())
        return frame.array()
    }

    fun scanResult(rssi: Int, uuid: String = PHAROS, address: String = "C0:FF:EE:00:00:01") =
        ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advert(uuid)), rssi, SystemClock.elapsedRealtimeNanos())

    /** What the Bluetooth stack does with a batch of adverts: fills the armed scan's PendingIntent. */
    fun deliver(vararg results: ScanResult) {
        armed!!.send(app, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(*results)))
        idle()
    }

    /**
     * She has sat by the beacon for the last [seconds]: its adverts of that time, every 10 s, taken
     * into the app's state at the times they were heard (the host's wall clock can't be moved).
     */
    fun satFor(seconds: Int, batteryPct: Int, rssi: Int = -70) {
        val now = System.currentTimeMillis()
        for (t in seconds downTo 10 step 10) {
            val at = now - t * 1000L
            NudgeState.of(app).onScanDelivery(listOf(Sample(at, rssi)), batteryPct, false, at)
        }
    }

    /** The background scan's PendingIntent, when one is registered. */
    val armed: PendingIntent? get() = shadowOf(scanner).activeScans.mapNotNull { it.pendingIntent() }.singleOrNull()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the job with [jobId] as JobScheduler would start it. */
    fun runJob(jobId: Int) {
        val params = JobParameters(null, app.packageName, jobId, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        Robolectric.buildService(NudgeJobService::class.java).create().get().onStartJob(params)
        idle()
    }

    val reminder: Notification? get() = shadowOf(notifications).allNotifications.singleOrNull()

    val Notification.title: String? get() = extras.getString(Notification.EXTRA_TITLE)
}
