package be.jalbetor.ui

/**
 * A snapshot of the scan: whether it is running, the packet count, the scan's last failure
 * code, recent RSSI values and the devices heard nearby.
 */
data class ScanReadout(
  val scanning: Boolean,
  val packets: Int,
  val failCode: Int?,
  val liveRssi: List<Int>,
  val neighbours: List<Seen>,
)
