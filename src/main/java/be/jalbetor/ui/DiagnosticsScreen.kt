/*
 * Lays out the diagnostics screen as a fixed column of cards, each one drawn only from the values
 * passed in: readiness flags, the nudge snapshot, the live scan readout and status strings. Button
 * presses are passed out through the Actions object or the device callbacks, and nothing is
 * changed directly here. The only local state is the text typed into the sign-in and pairing
 * fields of the device panel. Every "when" line goes through stamp, which measures age against the
 * nowMs argument, so the displayed ages move only when the caller passes a newer nowMs.
 */
package be.jalbetor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.jalbetor.ibeacon.PHAROS_UUID
import be.jalbetor.state.NudgeSnapshot
import be.jalbetor.state.Rule
import be.jalbetor.state.median
import be.jalbetor.ui.charge.Readiness
import be.jalbetor.ui.theme.ok
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Six seconds, which matches the "last 6s" wording in LivePanel; that wording is literal text, so
 * changing this value does not change what the screen says.
 */
const val LIVE_WINDOW_MS = 6_000L

/**
 * Used both to cap what the pairing field accepts and as the exact length needed before the
 * Approve watch button is enabled.
 */
private const val PAIR_CODE_DIGITS = 6

/**
 * Draws the panels top to bottom in a fixed order, with setup first, so an unfinished setup
 * appears above everything that depends on it.
 */
@Composable
internal fun DiagnosticsScreen(
    readiness: Readiness,
    snap: NudgeSnapshot?,
    nowMs: Long,
    readout: ScanReadout,
    armResult: String,
    actions: Actions,
    device: DevicePanelState,
    onDeviceSave: (token: String, baseUrl: String) -> Unit,
    onDeviceCheck: () -> Unit,
    onApproveWatch: (code: String) -> Unit,
    onSignInWithCode: () -> Unit,
    shoppingState: String,
    buzzLast: String?,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth().padding(16.dp)) {
        SetupPanel(readiness, actions)
        Spacer(Modifier.height(12.dp))
        DevicePanel(device, onDeviceSave, onDeviceCheck, onApproveWatch, onSignInWithCode)
        Spacer(Modifier.height(12.dp))
        ShoppingPanel(shoppingState)
        Spacer(Modifier.height(12.dp))
        BuzzPanel(buzzLast)
        Spacer(Modifier.height(12.dp))
        // Gets both the readiness flags and the snapshot, because its checklist runs from system
        // preconditions down to the nudge rule's own state.
        WhyNothingIsHappening(readiness, snap, nowMs, armResult, actions)
        Spacer(Modifier.height(12.dp))
        LivePanel(readout)
        Spacer(Modifier.height(12.dp))
        FixedRulePanel(snap)
        Spacer(Modifier.height(16.dp))
        NeighboursPanel(readout)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SetupPanel(readiness: Readiness, actions: Actions) {
    // All seven conditions must hold for the compact card; approximateOnly is not consulted, so an
    // approximate-only grant counts as not fine.
    val fine = readiness.scanPermission && readiness.preciseLocation &&
        readiness.backgroundLocation && readiness.notificationBlock == null &&
        readiness.dozeExempt && readiness.locationServicesOn && readiness.bluetoothOn
    if (fine) {
        ElevatedCard(Modifier.fillMaxWidth()) {
            Text("Permissions & settings OK", Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
        }
        // The early return hides the whole step list once everything passes, so a step cannot be
        // seen again until some check fails.
        return
    }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Finish setting up", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
            Text(
                "Each of these is something the reminder cannot work without. They are separate " +
                    "on purpose — Android will not grant them together.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Counted done only when scan permission and precise location are both held; one
            // without the other still shows the Grant button.
            Step(1, "Bluetooth scanning and location permission", readiness.scanPermission && readiness.preciseLocation,
                why = "Finding a beacon counts as working out where you are, so Android charges it a " +
                    "location permission. It must be PRECISE: with Approximate the scan arms, reports " +
                    "no error and returns nothing forever.") {
                TextButton({ actions.grantScanAndLocation() }) { Text("Grant") }
            }
            Step(2, "Location \"Allow all the time\"", readiness.backgroundLocation,
                why = "Without this the app can only hear the beacon while this screen is open, which is " +
                    "never when it matters. Tap Grant; if no dialog appears, use App settings -> " +
                    "Permissions -> Location -> Allow all the time.") {
                // Grant stays disabled until step 1 is satisfied, while App settings is always
                // available as the manual route.
                TextButton({ actions.grantBackgroundLocation() }, enabled = readiness.scanPermission &&
                    readiness.preciseLocation) { Text("Grant") }
                TextButton({ actions.openAppSettings() }) { Text("App settings") }
            }
            Step(3, "Permission to notify", readiness.notificationBlock == null,
                why = "Otherwise the reminder is posted and silently thrown away." +
                    readiness.notificationBlock?.let { " Right now: ${it.technical}." }.orEmpty()) {
                TextButton({ actions.grantNotifications() }) { Text("Request") }
            }
            Step(4, "Unrestricted battery use", readiness.dozeExempt,
                why = "OxygenOS will otherwise stop the app watching in the background after a few days, " +
                    "with no warning and nothing to see. Choose \"Don't optimise\" / \"Unrestricted\".") {
                TextButton({ actions.allowUnrestrictedBattery() }) { Text("Allow") }
            }
            // One step covers two system toggles, and only the button for a toggle that is
            // currently off is shown.
            Step(5, "Bluetooth and location switched on",
                readiness.bluetoothOn && readiness.locationServicesOn,
                why = "System toggles, not permissions. A scan with location services off returns " +
                    "nothing at all and reports no error.") {
                if (!readiness.bluetoothOn) TextButton({ actions.openBluetoothSettings() }) { Text("Bluetooth") }
                if (!readiness.locationServicesOn) TextButton({ actions.openLocationSettings() }) { Text("Location") }
            }
        }
    }
}

/**
 * A done step collapses to a green check line with no explanation or buttons; a pending step shows
 * its number, its reason and its action row. The divider is drawn after every step, done or not.
 */
@Composable
private fun Step(n: Int, title: String, done: Boolean, why: String, actions: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text("${if (done) "✓" else "$n."} $title",
            color = if (done) ok else MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (!done) {
            Text(why, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Row { actions() }
        }
    }
    HorizontalDivider()
}

/** One line per thing the reminder depends on, in the order to check them. */
@Composable
private fun WhyNothingIsHappening(
    readiness: Readiness,
    snapshot: NudgeSnapshot?,
    nowMs: Long,
    armResult: String,
    actions: Actions,
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Why nothing is happening", fontWeight = FontWeight.Bold)
            Text(
                "Read top to bottom; the first line that looks wrong is the answer.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
            Spacer(Modifier.height(6.dp))

            // Each row turns red when its ok flag is false, so the first red line reading downward
            // marks the first unmet dependency.
            D("bluetooth", if (readiness.bluetoothOn) "on" else "OFF", readiness.bluetoothOn)
            D(
                "location services",
                if (readiness.locationServicesOn) "on"
                else "OFF — a BLE scan returns nothing without it",
                readiness.locationServicesOn,
            )
            D("scan permission", if (readiness.scanPermission) "granted" else "MISSING", readiness.scanPermission)
            D("location permission",
                when {
                    readiness.preciseLocation -> "precise"
                    // Precise is checked first, so approximateOnly only changes the message when
                    // precise location is missing.
                    readiness.approximateOnly -> "APPROXIMATE — scans return nothing; must be Precise"
                    else -> "MISSING"
                },
                readiness.preciseLocation,
            )
            D("background location",
                if (readiness.backgroundLocation) "allowed all the time"
                else "NOT ALLOWED — cannot hear the beacon with the screen off",
                readiness.backgroundLocation,
            )
            D("notifications", readiness.notificationBlock?.let { "BLOCKED — ${it.technical}" } ?: "allowed",
                readiness.notificationBlock == null)
            D("battery-optimisation exempt", if (readiness.dozeExempt) "yes" else "NO — OxygenOS will kill the watch",
                readiness.dozeExempt)

            Spacer(Modifier.height(6.dp))
            D("background scan registered", if (readiness.scanRegistered) "yes" else "NO",
                readiness.scanRegistered)
            // With no snapshot, the value shows a dash and the ok test sees 0, so the row is red
            // until a snapshot with a nonzero arm time arrives.
            D("last armed",
                snapshot?.let { stamp(nowMs, it.lastArmedMs) } ?: "—",
                (snapshot?.lastArmedMs ?: 0L) != 0L)
            D("last scan delivery",
                snapshot?.let { stamp(nowMs, it.lastDeliveryMs) } ?: "—",
                (snapshot?.lastDeliveryMs ?: 0L) != 0L)
            // Green only when the text starts with "armed"; a blank result shows a dash in red.
            D("arm result", armResult.ifBlank { "—" }, armResult.startsWith("armed"))

            // 0 and -1 are not shown as errors.
            snapshot?.lastScanError?.let { err ->
                if (err != 0 && err != -1) D("last arm error", "code $err", ok = false)
            }

            Spacer(Modifier.height(6.dp))
            // Before the first snapshot arrives, one placeholder replaces the whole rule-state
            // block.
            if (snapshot == null) {
                Text("reading state…", fontSize = 13.sp)
            } else {
                D("last packet heard", stamp(nowMs, snapshot.lastPacketMs),
                    ok = snapshot.lastPacketMs != 0L)
                // The -85 and -92 in this text are literal and do not read any Rule constant.
                D("rolling median (45s)",
                    snapshot.medianDbm?.let { "$it dBm  (near at ≥ -85, releases at -92)" } ?: "nothing in the window",
                    ok = snapshot.medianDbm != null)
                D("samples held", "${snapshot.samples}", ok = snapshot.samples > 0)
                D("near the charger", if (snapshot.present) "yes" else "no", snapshot.present)
                // Integer division truncates, so 119_999 ms shows "119s"; the row turns green only
                // at dwellMs ≥ Rule.DWELL_MS, and the "of 120s" is literal text.
                D("dwell", if (snapshot.present) "${snapshot.dwellMs / 1000}s of 120s" else "not dwelling",
                    snapshot.present && snapshot.dwellMs >= Rule.DWELL_MS)
                D("battery",
                    if (snapshot.batteryPct in 0..100) "${snapshot.batteryPct}% (nudges below ${snapshot.thresholdPct}%)"
                    else "unknown",
                    snapshot.batteryPct in 0..100)
                // This row and the ones after it pass ok = true, so they are informational and
                // never turn red.
                D("charging", if (snapshot.charging) "yes — nothing to do" else "no", ok = true)
                D("already nudged this sitting", if (snapshot.firedThisEpisode) "yes" else "no", ok = true)
                // Only a positive remainder is shown, in whole minutes truncated: 3_599_999 ms
                // reads "59 min left", and anything under 60_000 ms reads "0 min left".
                D("cooldown", snapshot.cooldownRemainingMs.takeIf { it > 0 }?.let {
                    "${it / 60_000} min left after a dismissal"
                } ?: "none", ok = true)
                D("last nudge", stamp(nowMs, snapshot.lastFiredMs), ok = true)
            }

            Spacer(Modifier.height(8.dp))
            Row {
                TextButton({ actions.rearm() }) { Text("Re-arm scan") }
                TextButton({ actions.testNudge() }) { Text("Test nudge") }
                TextButton({ actions.openAppSettings() }) { Text("App settings") }
            }
        }
    }
}

/**
 * Shows one "label: value" line, colored with the theme's error color when ok is false.
 */
@Composable
private fun D(label: String, value: String, ok: Boolean) {
    Text(
        "$label: $value",
        color = if (ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
        fontSize = 13.sp,
    )
}

@Composable
private fun LivePanel(readout: ScanReadout) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // An empty list means nothing was heard in the live window; median, min and max are
            // only evaluated when the list is non-empty, since Kotlin's min() and max() throw on
            // an empty list.
            val live = readout.liveRssi
            Text(
                if (live.isNotEmpty()) "PHAROS — heard right now" else "PHAROS — not heard",
                color = if (live.isNotEmpty()) ok else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (live.isNotEmpty()) "${median(live)} dBm" else "—",
                fontSize = 46.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            Text(
                if (live.isNotEmpty()) "median of ${live.size} packets in the last 6s  ·  ${live.min()} to ${live.max()}"
                else "no packets in the last 6s",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "⚑ In your hand this reads about 19 dB stronger than in a pocket. The rule is " +
                    "calibrated on POCKETED readings: -80 at the charger, -90 at the far end of the " +
                    "couch. Do not judge the threshold from this number.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
            // The startScan failure code is appended only when failCode is non-null.
            Text(
                "foreground scan: ${if (readout.scanning) "running" else "stopped"}  ·  " +
                    "packets seen ${readout.packets}" +
                    readout.failCode?.let { "  (startScan failed, code $it)" }.orEmpty(),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun NeighboursPanel(readout: ScanReadout) {
    // The count in the heading is the full list size, even though at most 12 rows are drawn below
    // it.
    Text("Everything else advertising (${readout.neighbours.size})", fontWeight = FontWeight.Bold)
    Text(
        "Here so that \"pharos is missing\" can be told apart from \"the phone is hearing nothing\". " +
            "This list comes from an unfiltered scan that only runs while this screen is open; " +
            "the background watch is filtered to pharos alone.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
    )
    // Rows are sorted strongest first and cut to 12, and a shorter list shows every entry. A row
    // is highlighted when its iBeacon uuid matches PHAROS_UUID, ignoring case; entries with no
    // beacon data are not highlighted.
    readout.neighbours.sortedByDescending { it.rssi }.take(12).forEach { n ->
        val isPharos = n.beacon?.uuid.equals(PHAROS_UUID, ignoreCase = true)
        Text(
            "${if (isPharos) "▶ " else "  "}${n.rssi} dBm  ${n.addr}" +
                n.beacon?.let { "  iBeacon ${it.major}/${it.minor}" }.orEmpty() +
                n.name?.let { "  $it" }.orEmpty(),
            color = if (isPharos) ok else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
private fun FixedRulePanel(snapshot: NudgeSnapshot?) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("The rest of the rule is fixed", fontWeight = FontWeight.Bold)
            Text(
                "These are calibrated numbers, not preferences, so they are not editable here — " +
                    "changing one without re-measuring would break the thing it was measured for.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
            Spacer(Modifier.height(6.dp))
            // Only the threshold line reads live data, falling back to Rule.DEFAULT_THRESHOLD_PCT
            // when there is no snapshot; every other figure is literal text. trimIndent removes
            // the shared leading spaces so the columns line up in the monospace font.
            Text(
                """
                nudges below          ${snapshot?.thresholdPct ?: Rule.DEFAULT_THRESHOLD_PCT} %  (adjustable, 10-60 in 5s)
                near the charger at   -85 dBm (pocketed median)
                stops counting below  -92 dBm
                must stay that close  120 s
                tolerates gaps up to  40 s
                median taken over     45 s
                quiet after dismissal 4 h
                scan cadence          10 s, low power
            """.trimIndent(),
                fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(8.dp))
            // The percentage and range in this text are literal and are not read from Rule.
            Text(
                "30% is the AGREED DEFAULT, confirmed 2026-08-31 (her phone read 2% when it was " +
                    "first plugged in — she runs it to nothing). Still adjustable from the home " +
                    "screen, 10-60% in 5% steps; it takes effect on the next check.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Returns "never" for a zero or negative time. Otherwise it prints the wall-clock time as HH:mm:ss
 * plus an age rounded to whole seconds. For example, a 45.4 s difference gives "45s ago"; 89.5 s
 * rounds to 90 and gives "1 min ago"; 5_399 s gives "89 min ago"; and 5_400 s gives "1 h ago".
 */
private fun stamp(nowMs: Long, wallMs: Long): String {
    if (wallMs <= 0) return "never"
    val s = ((nowMs - wallMs).toDouble() / 1000.0).roundToInt()
    // Locale.UK fixes a 24-hour pattern; the formatter uses the device's default time zone and is
    // created fresh on every call.
    val hhmm = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date(wallMs))
    return when {
        // A negative age means the stored time is later than nowMs, for example after the clock
        // was set back.
        s < 0 -> "$hhmm (in the future — clock moved)"
        s < 90 -> "$hhmm (${s}s ago)"
        s < 5400 -> "$hhmm (${s / 60} min ago)"
        else -> "$hhmm (${s / 3600} h ago)"
    }
}

/**
 * Shows sign-in status, lets the user replace the stored URL and token, and handles watch pairing;
 * the typed text lives in this composable's remembered state until it is handed to the callbacks.
 */
@Composable
private fun DevicePanel(
    state: DevicePanelState,
    onSave: (token: String, baseUrl: String) -> Unit,
    onCheck: () -> Unit,
    onApproveWatch: (code: String) -> Unit,
    onSignInWithCode: () -> Unit,
) {
    // Keyed on the stored URL so the field refills whenever that value changes.
    var baseUrl by remember(state.baseUrl) { mutableStateOf(state.baseUrl) }
    // The token field starts empty rather than prefilled and is cleared after each save.
    var token by remember { mutableStateOf("") }
    // Holds only digits, at most PAIR_CODE_DIGITS of them, because of the filter in the field's
    // onValueChange.
    var pairCode by remember { mutableStateOf("") }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Jalbetor sign-in", fontWeight = FontWeight.Bold)

            // The status string is shown exactly as the caller supplies it.
            Text(state.status, fontSize = 13.sp)

            // Only the token's length is passed in and displayed, never its characters.
            Text(
                if (state.tokenLength == 0) {
                    "No device token — scan the QR from Robin's devices page."
                } else {
                    "Device token set (${state.tokenLength} chars)."
                },
                fontSize = 12.sp,
            )

            // Only calls onCheck; the result arrives later as new state.status and signInLine
            // values.
            TextButton({ onCheck() }) { Text("Check sign-in now") }

            // Either show the pending code, or offer to request one.
            state.signInCode?.let {
                Text("Approve this code on Robin's devices page:", fontSize = 12.sp)
                Text(it, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            } ?: TextButton({ onSignInWithCode() }) { Text("Sign in with a code instead") }

            // An optional extra line about the code sign-in, shown only when non-null.
            state.signInLine?.let { Text(it, fontSize = 12.sp) }

            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Jalbetor URL") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Device token (paste to replace)") },
                singleLine = true,
            )
            TextButton({
                // Both values are trimmed before they are handed on. Only the token is cleared; the
                // URL field keeps what was typed until the stored URL changes.
                onSave(token.trim(), baseUrl.trim())
                token = ""
            }) { Text("Save") }

            Spacer(Modifier.height(10.dp))
            Text("Pair watch", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("The watch shows a 6-digit code. Type it here.", fontSize = 12.sp)
            OutlinedTextField(
                value = pairCode,
                onValueChange = { pairCode = it.filter { c -> c.isDigit() }.take(PAIR_CODE_DIGITS) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pairing code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // Enabled only with exactly six digits and a stored token; on press the code is passed
            // on and the field is cleared at once, without waiting for the outcome.
            TextButton(
                {
                    onApproveWatch(pairCode)
                    pairCode = ""
                },
                enabled = pairCode.length == PAIR_CODE_DIGITS && state.tokenLength > 0,
            ) { Text("Approve watch") }
            // The pairing result text, shown only when the caller supplies one.
            state.pairing?.let { Text(it, fontSize = 12.sp) }
        }
    }
}

/**
 * Shows the shopping-list state string as-is, with no parsing.
 */
@Composable
private fun ShoppingPanel(state: String) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Shopping list", fontWeight = FontWeight.Bold)
            Text(state, fontSize = 13.sp)
        }
    }
}

/**
 * Shows the last buzz result string, or a fallback when it is null; the endpoint line below it is
 * fixed text and sends nothing.
 */
@Composable
private fun BuzzPanel(lastResult: String?) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Buzz Jamie", fontWeight = FontWeight.Bold)
            Text(lastResult ?: "Never pressed on this phone.", fontSize = 13.sp)
            Text(
                "POST /api/v1/buzz",
                fontSize = 12.sp,
            )
        }
    }
}
