package be.jalbetor.ui

import androidx.compose.runtime.MutableState

import be.jalbetor.device.DeviceApi

/** Approve a pairing code and show the described outcome. */
suspend fun pairDevice(
  activity: MainActivity,
  code: String,
  deviceApi: DeviceApi,
  pairingLine: MutableState<String?>,
) {
  // The outcome is described together with the same code that was approved.
  pairingLine.value = activity.describe(code, deviceApi.approvePairing(code))
}
