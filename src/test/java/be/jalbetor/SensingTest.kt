/*
 * Covers the low-level sensing helpers: iBeacon frame parsing and the scan filter built from it,
 * the rounding of the RSSI median, and the way the battery reading falls back from the
 * BatteryManager property to the sticky ACTION_BATTERY_CHANGED broadcast.
 */
package be.jalbetor

import android.content.Intent
import android.os.BatteryManager
import be.jalbetor.AppDriver.Companion.app
import be.jalbetor.ibeacon.Beacon
import be.jalbetor.ibeacon.PHAROS_UUID
import be.jalbetor.ibeacon.parseIBeacon
import be.jalbetor.ibeacon.pharosScanFilter
import be.jalbetor.power.BatteryWatcher
import be.jalbetor.state.median
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SensingTest {
    @Test
    fun parseIBeaconReadsTheFrameAndRefusesOthers() {
        // Bytes 7 to 29 of the advert are the iBeacon frame: a type byte, a length byte, the
        // 16-byte UUID, major, minor and measured power, 23 bytes in all.
        val frame = Phone.advert(major = 513, minor = 7).copyOfRange(7, 30)
        assertEquals(Beacon(PHAROS_UUID, 513, 7, -59), parseIBeacon(frame))
        // Cutting the frame to 22 bytes, changing the type byte, or setting the length byte to
        // 0x14 must each make the parser refuse it.
        assertNull(parseIBeacon(frame.copyOf(22)))
        assertNull(parseIBeacon(frame.copyOf().also { it[0] = 0x03 }))
        assertNull(parseIBeacon(frame.copyOf().also { it[1] = 0x14 }))
        assertNull(parseIBeacon(null))
        val filter = pharosScanFilter()
        assertEquals(0x004C, filter.manufacturerId)
        // The filter matches on the first 18 frame bytes (type, length and UUID), so any major or
        // minor passes it.
        assertArrayEquals(frame.copyOf(18), filter.manufacturerData)
    }

    @Test
    fun medianTakesTheMiddleAndRoundsHalvesUp() {
        assertEquals(-80, median(listOf(-90, -70, -80)))
        // Halves round toward positive: -87.5 becomes -87 and -85.5 becomes -85. An empty list
        // gives 0.
        assertEquals(-87, median(listOf(-85, -90)))
        assertEquals(-85, median(listOf(-86, -85)))
        assertEquals(0, median(emptyList()))
    }

    @Test
    fun batteryWatcherFallsBackToTheStickyBroadcast() {
        val bm = app.getSystemService(BatteryManager::class.java)!!
        // With capacity unavailable and no level in a broadcast, the reading is -1, not charging
        // and not plugged.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Int.MIN_VALUE)
        assertEquals(BatteryWatcher.Reading(-1, charging = false, plugged = false), BatteryWatcher.read(app))
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL),
        )
        // The level comes from level over scale, 45 / 50 = 90%, and a full status counts as
        // charging while plugged stays false.
        assertEquals(BatteryWatcher.Reading(90, charging = true, plugged = false), BatteryWatcher.read(app))
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 0)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB),
        )
        // A scale of 0 gives -1 rather than a division; a USB plug alone makes the reading both
        // plugged and charging.
        assertEquals(BatteryWatcher.Reading(-1, charging = true, plugged = true), BatteryWatcher.read(app))
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        // A valid capacity property takes precedence over the broadcast.
        assertEquals(64, BatteryWatcher.read(app).pct)
    }
}
