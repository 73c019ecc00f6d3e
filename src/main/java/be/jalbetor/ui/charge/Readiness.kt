package be.jalbetor.ui.charge

import be.jalbetor.scan.Permissions

/** Everything about the outside world [statusFor] is allowed to see. */
data class Readiness(
    val bluetoothOn: Boolean,
    val locationServicesOn: Boolean,
    val scanPermission: Boolean,
    /** Full location — the one Jalbetor actually needs. */
    val preciseLocation: Boolean,
    /** Only "Approximate" location was granted, which yields no beacon results. */
    val approximateOnly: Boolean,
    /** Needed to keep watching while the app is not open. */
    val backgroundLocation: Boolean,
    /** Non-null when the reminder notification cannot be posted. */
    val notificationBlock: Permissions.NotifyBlock?,
    val dozeExempt: Boolean,
    val scanRegistered: Boolean,
)
