package be.jalbetor.ui

import be.jalbetor.ibeacon.Beacon

/** One device heard by the scan: address, name, signal strength, parsed beacon if any, and
 * when it was last heard. */
data class Seen(
  val addr: String,
  val name: String?,
  val rssi: Int,
  val beacon: Beacon?,
  val lastMs: Long,
)
