package be.jalbetor.ibeacon

import android.bluetooth.le.ScanFilter
import java.nio.ByteBuffer
import java.util.UUID

/** Apple's Bluetooth SIG company ID — the manufacturer slot iBeacon frames occupy. */
const val APPLE_COMPANY_ID = 0x004C

/** The Pharos beacon's fixed proximity UUID. */
const val PHAROS_UUID = "8c5396e2-d6a3-4bdb-826d-3aa518021ead"

/**
 * Parse one manufacturer payload into a [Beacon]. Layout: byte 0 type (0x02), byte 1
 * remaining-length (0x15), then the 16-byte UUID big-endian, major, minor (both big-endian),
 * then signed tx power. Anything else → null.
 */
fun parseIBeacon(data: ByteArray?): Beacon? {
    if (data == null || data.size < 23 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return null
    val bb = ByteBuffer.wrap(data, 2, 16)
    val uuid = UUID(bb.getLong(), bb.getLong()).toString()
    val major = ((data[18].toInt() and 0xFF) shl 8) or (data[19].toInt() and 0xFF)
    val minor = ((data[20].toInt() and 0xFF) shl 8) or (data[21].toInt() and 0xFF)
    return Beacon(uuid, major, minor, data[22].toInt())
}

/**
 * The ScanFilter matching only the Pharos beacon — same company, same first 18 bytes (type,
 * length + UUID); major/minor come back via [parseIBeacon].
 */
fun pharosScanFilter(): ScanFilter {
    val uuid = UUID.fromString(PHAROS_UUID)
    val uuidBytes = ByteBuffer.allocate(16)
        .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    val data = ByteArray(18).also { it[0] = 0x02; it[1] = 0x15; uuidBytes.copyInto(it, 2) }
    val mask = ByteArray(18) { 0xFF.toByte() }
    return ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, data, mask).build()
}
