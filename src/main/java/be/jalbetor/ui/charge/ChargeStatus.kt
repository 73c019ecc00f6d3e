/*
 * Turns a Readiness and an optional NudgeSnapshot into the one HomeStatus the home screen shows,
 * with no state of its own. firstAsk walks the readiness checks in a fixed order and returns only
 * the first that fails, tagged with a Severity. statusFor uses that Severity to choose a path: an
 * early return when Jalbetor cannot watch, a status built from the snapshot when the scan is
 * registered and has no error, or a stopped-watching message otherwise. The private extensions
 * turn snapshot fields into battery and nearness sentences.
 */
package be.jalbetor.ui.charge

import be.jalbetor.scan.Permissions
import be.jalbetor.state.NudgeSnapshot

/** Longer than this with no beacon packet, and the status stops saying Jalbetor is watching. */
const val LONG_SILENCE_MS: Long = 45 * 60_000L

/**
 * The single place that turns everything Jalbetor knows into what it tells the human.
 *
 * Pure: it gets the clock and the time formatter passed in, so it can be tested on its own.
 */
fun statusFor(
    r: Readiness,
    s: NudgeSnapshot?,
    nowMs: Long,
    timeOfDay: (Long) -> String,
): HomeStatus {
    // Only the first failing check in firstAsk's order is reported, so with Bluetooth off and
    // notifications blocked the user sees just the Bluetooth ask.
    val ask = firstAsk(r)

    // Nothing downstream matters when Jalbetor can't watch at all. The snapshot only adds the
    // plain battery line, which is null when there is no snapshot.
    if (ask?.severity == Severity.CANNOT_WATCH) {
        // The severity check proves ask is non-null here. plainBattery only states the level and
        // leaves out the threshold and cooldown wording, which means nothing while Jalbetor cannot
        // watch.
        return HomeStatus(ask.headline, Mood.NEEDS_YOU, detail = null, nearness = null, battery = s.plainBattery(), ask = ask)
    }

    // A recorded scan error (anything but 0 or -1) counts as not watching, even when registered.
    val scanFailed = s?.lastScanError?.takeIf { it != 0 && it != -1 }
    // A null lastScanError, or a value of 0 or -1, leaves scanFailed null. A value such as 2 sends
    // control past this block to the stopped-watching messages, even if the scan is registered.
    if (r.scanRegistered && scanFailed == null) {
        // The branches are tested in order and the first match wins, so each one assumes that
        // every case above it is false.
        val core = when {
            // With no snapshot yet there is nothing to say about battery or the beacon, so all
            // optional lines stay null.
            s == null -> HomeStatus(
                headline = "Jalbetor is just waking up.",
                mood = Mood.UNSURE,
                detail = null, nearness = null, battery = null, ask = null,
            )
            // The watcher is running and has never heard the beacon.
            s.lastPacketMs == 0L -> HomeStatus(
                headline = "Jalbetor can't find your charger spot.",
                mood = Mood.UNSURE,
                detail = "It is listening, but the little beacon by the couch has never once answered — it may be switched off, its battery may be flat, or it may be too far from here. " +
                    "Jalbetor can't remind you until it hears that beacon.",
                nearness = null,
                battery = s.plainBattery(),
                ask = null,
            )
            // Charging is checked before presence, so a plugged-in phone reads as nothing-to-do
            // wherever the user is.
            s.charging -> HomeStatus(
                headline = "You're plugged in — nothing for Jalbetor to do.",
                mood = Mood.WORKING,
                detail = null,
                nearness = s.nearnessLine(),
                battery = s.batteryLine(),
                ask = null,
            )
            // Presence wins here whatever the time since the last packet, so the silence check
            // below only runs when the user is not heard.
            s.present -> HomeStatus(
                headline = "Jalbetor is watching, and you're by the charger.",
                mood = Mood.WORKING,
                detail = null,
                nearness = s.nearnessLine(),
                battery = s.batteryLine(),
                ask = null,
            )
            // LONG_SILENCE_MS is 2,700,000 ms. A last packet 30 minutes ago (1,800,000 ms) still
            // reads as watching; one 50 minutes ago falls to the next branch, which names that
            // packet's time of day.
            nowMs - s.lastPacketMs <= LONG_SILENCE_MS -> HomeStatus(
                headline = "Jalbetor is watching.",
                mood = Mood.WORKING,
                detail = null,
                nearness = s.nearnessLine(),
                battery = s.batteryLine(),
                ask = null,
            )
            else -> HomeStatus(
                headline = "Jalbetor hasn't heard your charger spot since ${timeOfDay(s.lastPacketMs)}.",
                mood = Mood.UNSURE,
                detail = "That's either you being away from the couch, or something wrong with " +
                    "the little beacon — Jalbetor can't tell which from here.",
                nearness = null,
                battery = s.batteryLine(),
                ask = null,
            )
        }
        // CANNOT_WATCH cannot reach this point because it returned earlier. A notification block
        // forces NEEDS_YOU and swaps in the plain battery line in place of the reminder-state
        // wording. A pending battery-exemption ask keeps the core mood and battery line and only
        // attaches the ask.
        return when (ask?.severity) {
            // s may be null here; plainBattery then gives a null battery line, matching the
            // waking-up status.
            Severity.CANNOT_REACH_YOU -> core.copy(mood = Mood.NEEDS_YOU, battery = s.plainBattery(), ask = ask)
            Severity.WILL_STOP_SOON -> core.copy(ask = ask)
            else -> core
        }
    }

    // Reached when the scan is not registered or has a recorded error. Any ask here is
    // CANNOT_REACH_YOU or WILL_STOP_SOON, since CANNOT_WATCH returned at the top.
    return if (ask != null) {
        HomeStatus(
            headline = "Jalbetor has stopped watching.",
            mood = Mood.UNSURE,
            detail = "There's something below you can fix, and that may be all it needs. " +
                "Opening Jalbetor also restarts it.",
            nearness = null,
            battery = s.plainBattery(),
            ask = ask,
        )
    } else {
        // A null ask means every readiness check in firstAsk passed, yet watching is not running.
        HomeStatus(
            headline = "Jalbetor has stopped watching, and this one isn't yours to fix.",
            mood = Mood.UNSURE,
            detail = "Everything you needed to allow is allowed, so something else went wrong. " +
                "Opening Jalbetor usually restarts it; if this stays here, tap the ⚙ at the top and " +
                "show Sam that screen.",
            nearness = null,
            battery = s.plainBattery(),
            ask = null,
        )
    }
}

/** The single pending permission that is most likely to explain everything downstream. */
fun firstAsk(r: Readiness): Ask? = when {
    // The order runs from the most basic need (Bluetooth, the Location switch, permissions) down
    // to notifications and then battery exemption, so an earlier missing item hides the later
    // ones.
    !r.bluetoothOn ->
        Ask(
            Severity.CANNOT_WATCH,
            "Jalbetor can't watch — Bluetooth is off.",
            "It listens for a tiny Bluetooth beacon by the couch, so the phone's Bluetooth has to be switched on.",
            button = "Turn on Bluetooth",
            fix = Fix.TURN_ON_BLUETOOTH,
        )
    !r.locationServicesOn ->
        Ask(
            Severity.CANNOT_WATCH,
            "Jalbetor can't watch — Location is switched off.",
            "Android counts listening for that beacon as working out where you are, so the Location " +
                "switch has to be on. Jalbetor itself never looks at where you are.",
            button = "Turn on Location",
            fix = Fix.TURN_ON_LOCATION,
        )
    // An Approximate-only grant counts as allowed here; the next step asks for Precise.
    !r.scanPermission || (!r.preciseLocation && !r.approximateOnly) ->
        Ask(
            Severity.CANNOT_WATCH,
            "Jalbetor can't watch — it hasn't been allowed to yet.",
            "It needs permission to look for nearby Bluetooth devices, which Android files under " +
                "Location. One tap.",
            button = "Allow",
            fix = Fix.GRANT_SCAN_AND_LOCATION,
        )
    // Reached only with scan permission granted and an Approximate-only grant, because the
    // condition above catches every other case where Precise is missing.
    !r.preciseLocation ->
        Ask(
            Severity.CANNOT_WATCH,
            "Jalbetor needs Precise location, not Approximate.",
            "With Approximate the phone hands Jalbetor nothing at all, and it can't tell that from " +
                "a quiet room. Choose Precise and everything else keeps working as it is.",
            button = "Choose Precise",
            fix = Fix.GRANT_PRECISE_LOCATION,
        )
    // Every check above has passed here, so only background location is missing.
    !r.backgroundLocation ->
        Ask(
            Severity.CANNOT_WATCH,
            "Jalbetor can only watch while this app is open.",
            "Which is never when it matters — the phone is in your pocket. On the next screen choose " +
                "\"Allow all the time\".",
            button = "Allow all the time",
            fix = Fix.GRANT_BACKGROUND_LOCATION,
        )
    // The three notification cases share a headline and the same Fix value and differ only in the
    // explanation. A null notificationBlock falls through to the battery check.
    r.notificationBlock == Permissions.NotifyBlock.PERMISSION ->
        Ask(
            Severity.CANNOT_REACH_YOU,
            "Jalbetor is watching, but it can't reach you.",
            "Jalbetor hasn't been allowed to send you notifications yet. One tap fixes it.",
            button = "Turn notifications on",
            fix = Fix.GRANT_NOTIFICATIONS,
        )
    r.notificationBlock == Permissions.NotifyBlock.APP_DISABLED ->
        Ask(
            Severity.CANNOT_REACH_YOU,
            "Jalbetor is watching, but it can't reach you.",
            "Jalbetor's notifications are switched off in your phone's settings, so its reminder has " +
                "nowhere to go.",
            button = "Turn notifications on",
            fix = Fix.GRANT_NOTIFICATIONS,
        )
    r.notificationBlock == Permissions.NotifyBlock.CHANNEL_SILENCED ->
        Ask(
            Severity.CANNOT_REACH_YOU,
            "Jalbetor is watching, but it can't reach you.",
            "Jalbetor's reminders have been silenced — this happens if you once chose \"turn off " +
                "notifications\" on one of them. It will keep watching, but you won't hear it.",
            button = "Turn notifications on",
            fix = Fix.GRANT_NOTIFICATIONS,
        )
    // This is the only WILL_STOP_SOON case, so Jalbetor is fully working when it is the sole
    // pending ask.
    !r.dozeExempt ->
        Ask(
            Severity.WILL_STOP_SOON,
            "Android will quietly stop Jalbetor in a few days.",
            "This phone puts apps to sleep to save battery, and a sleeping Jalbetor simply stops — " +
                "with no warning. Setting its battery use to \"Unrestricted\" keeps it going.",
            button = "Keep Jalbetor awake",
            fix = Fix.ALLOW_UNRESTRICTED_BATTERY,
        )
    else -> null
}

// ---- Plain-language fragments ----

private fun NudgeSnapshot?.plainBattery(): String? {
    // The nullable receiver lets callers pass the snapshot without checking it first; no snapshot
    // gives no battery line.
    val s = this ?: return null
    // Any level outside 0..100, such as -1, is treated as unreadable and never printed as a
    // percentage.
    if (s.batteryPct !in 0..100) return "Jalbetor can't read your battery just now."
    return if (s.charging) "You're at ${s.batteryPct}%, charging." else "You're at ${s.batteryPct}%."
}

/**
 * The checks are tested in order. The level must be readable and the phone unplugged before the
 * threshold, reminder and cooldown states are considered.
 */
private fun NudgeSnapshot.batteryLine(): String = when {
    batteryPct !in 0..100 ->
        "Jalbetor can't read your battery just now, so it doesn't know whether to remind you."
    charging ->
        "You're at $batteryPct% and charging — nothing to do."
    // For example, with thresholdPct 30, a level of 40 needs no reminder and stops here.
    batteryPct >= thresholdPct ->
        "You're at $batteryPct% — nothing to do."
    // One reminder per low spell.
    notifiedThisEpisode ->
        "You're at $batteryPct% — Jalbetor has already reminded you once."
    // The cooldown only matters once the level is below threshold and no reminder has been sent
    // this episode.
    cooldownRemainingMs > 0 -> {
        // Integer division truncates: 5,400,000 ms gives 90 min, and then "another 1 h"; 150,000
        // ms gives "another 2 min".
        val mins = cooldownRemainingMs / 60_000
        val wait = if (mins >= 60) "another ${mins / 60} h" else "another $mins min"
        "You're at $batteryPct%, but you waved Jalbetor off — it'll stay quiet for $wait."
    }
    // Presence is checked last, so this line only appears when nothing blocks a reminder and one
    // is actually due.
    present ->
        "You're at $batteryPct% and Jalbetor can hear you by the charger. Plug in when you can."
    else ->
        "You're at $batteryPct%. Jalbetor will remind you once it hears you settled by the charger."
}

private fun NudgeSnapshot.nearnessLine(): String? = when {
    // Zero lastPacketMs means the beacon has never been heard, so no nearness line is shown rather
    // than claiming the user is away.
    lastPacketMs == 0L -> null
    present -> "Jalbetor can hear you by the charger."
    else -> "Jalbetor can't hear you by the charger just now."
}
