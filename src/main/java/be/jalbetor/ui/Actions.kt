package be.jalbetor.ui

/** Callbacks from the panel back into the application. */
internal interface Actions {
    fun grantScanAndLocation()
    fun grantBackgroundLocation()
    fun grantNotifications()
    fun allowUnrestrictedBattery()
    fun openBluetoothSettings()
    fun openLocationSettings()
    fun openAppSettings()
    fun rearm()
    fun testNudge()
}
