/*
 * Asks the device API for this phone's own record and stores the described result in the status
 * state.
 */
package be.jalbetor.ui

import androidx.compose.runtime.MutableState

import be.jalbetor.device.DeviceApi

/** Check this phone's current device status. */
suspend fun checkDeviceStatus(
  activity: MainActivity,
  deviceApi: DeviceApi,
  deviceStatus: MutableState<String>,
) {
  deviceStatus.value = activity.describe(deviceApi.me())
}
