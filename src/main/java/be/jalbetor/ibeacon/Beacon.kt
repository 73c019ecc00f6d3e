package be.jalbetor.ibeacon

/**
 * A parsed iBeacon advertisement (the 23-byte manufacturer payload: type/len, 16-byte
 * proximity UUID, major, minor, signed 1-byte tx power).
 */
data class Beacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val txPower: Int,
)
