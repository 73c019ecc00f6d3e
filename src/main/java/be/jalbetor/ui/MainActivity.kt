/*
 * Runs a low-latency foreground BLE scan while the activity is resumed. It records every device it
 * hears and keeps recent RSSI hits from the target beacon for a diagnostics readout. Once
 * permissions are granted, it arms the background beacon scan. One Compose root holds navigation
 * between three screens, a once-a-second tick that refreshes charge state, the sign-in flows
 * (enrol link, pasted token, pairing code, approving a watch) and a shopping list shown from cache
 * and then refreshed. Callbacks are remembered so each in-flight guard (an active job, a
 * refreshing flag, a Sending state) survives recomposition.
 */
package be.jalbetor.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import be.jalbetor.buzz.ClaimResult
import be.jalbetor.buzz.PairingClient
import be.jalbetor.buzz.PairingContract
import be.jalbetor.buzz.StartResult
import be.jalbetor.device.Approval
import be.jalbetor.device.DeviceApi
import be.jalbetor.device.DeviceCredential
import be.jalbetor.device.WhoAmI
import be.jalbetor.ibeacon.APPLE_COMPANY_ID
import be.jalbetor.ibeacon.PHAROS_UUID
import be.jalbetor.ibeacon.parseIBeacon
import be.jalbetor.nudge.Notifier
import be.jalbetor.nudge.NudgeJobs
import be.jalbetor.power.BatteryWatcher
import be.jalbetor.scan.BeaconScanner
import be.jalbetor.scan.Permissions
import be.jalbetor.state.NudgeSnapshot
import be.jalbetor.ui.buzz.BuzzUi
import be.jalbetor.ui.buzz.PhoneBuzz
import be.jalbetor.ui.charge.AndroidChargeNudge
import be.jalbetor.ui.charge.ChargeNudge
import be.jalbetor.ui.charge.Readiness
import be.jalbetor.ui.charge.statusFor
import be.jalbetor.ui.charge.thresholdRange
import be.jalbetor.ui.shopping.HttpShoppingList
import be.jalbetor.ui.shopping.ShoppingItem
import be.jalbetor.ui.shopping.Trouble
import be.jalbetor.ui.shopping.homeSentence
import be.jalbetor.ui.shopping.shoppingStatusFor
import be.jalbetor.ui.theme.JalbetorTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Status line texts.
private const val STATUS_CHECKING = "Checking with Nora…"
/**
 * initialDeviceStatus shows this whenever the credential reports no enrolment.
 */
private const val STATUS_NOT_ENROLLED = "Not signed in"

// The label a phone gives itself when it pairs.
private const val PHONE_PAIRING_LABEL = "her phone"

/** Time of day (HH:mm) from a wall-clock ms. */
internal fun timeOfDay(wallMs: Long): String =
  SimpleDateFormat("HH:mm", Locale.UK).format(Date(wallMs))

/**
 * Ask for a pairing code, show it, poll every five seconds until it is approved or expires,
 * then save the device token together with the base URL.
 */
private suspend fun signInWithCode(
  activity: MainActivity,
  saveDevice: (String, String) -> Unit,
  signInLine: MutableState<String?>,
  signInCode: MutableState<String?>,
) {
  // The client takes the base URL at the moment sign-in starts, so a URL changed later does not
  // affect this run.
  val pairing = PairingClient(activity.cred.baseUrl)
  signInLine.value = "Asking Nora for a code…"
  // Network calls run on the IO dispatcher. Progress is reported only through signInLine and
  // signInCode, which the diagnostics panel reads, so the function returns nothing.
  when (val started = withContext(Dispatchers.IO) { pairing.start(PHONE_PAIRING_LABEL) }) {
    is StartResult.Failed -> signInLine.value = "Couldn't get a code (${started.why})."
    StartResult.Busy -> signInLine.value = "Nora is busy with other sign-ins. Try in a minute."
    is StartResult.Started -> {
      val ticket = started.ticket
      signInCode.value = ticket.code
      signInLine.value = "Waiting for approval…"
      // The deadline is on the wall clock: 300 s from the ticket gives now + 300,000 ms. Because
      // the loop sleeps before each claim, the first claim happens one poll interval after the
      // code is shown, and the last claim can land up to one interval past the deadline.
      val deadline = System.currentTimeMillis() + ticket.expiresInSeconds * 1000
      while (System.currentTimeMillis() < deadline) {
        delay(PairingContract.POLL_EVERY_MS)
        when (val claim = withContext(Dispatchers.IO) { pairing.claim(ticket.pollToken) }) {
          // A transient failure does not end the flow; only Paired, Expired or the local deadline
          // does.
          ClaimResult.Pending, is ClaimResult.TryAgain -> Unit // keep waiting
          is ClaimResult.Paired -> {
            // In AppRoot, saveDevice is submitEnroll, which stores the token and then starts a
            // device check. The code is cleared so the panel stops showing a spent code.
            saveDevice(claim.token, activity.cred.baseUrl)
            signInCode.value = null
            signInLine.value = "Signed in as ${claim.label}. Reopen the app to load the list."
            return
          }
          ClaimResult.Expired -> {
            signInCode.value = null
            signInLine.value = "The code expired. Ask for a new one."
            return
          }
        }
      }
      // This is reached when the local deadline passes without the server answering Expired. It
      // shows the same text, so the user sees one outcome either way.
      signInCode.value = null
      signInLine.value = "The code expired. Ask for a new one."
    }
  }
}

/**
 * The permission launchers are registered in field initialisers, because the activity result API
 * requires registration before the activity reaches STARTED.
 */
class MainActivity : ComponentActivity() {

    // ── Foreground BLE scan: every device seen is listed on the diagnostics
    //    screen; hits from the target beacon are kept for a short window.
    private val hits = mutableListOf<Hit>()
    /**
     * Keyed by device address, so a device heard again replaces its entry. Because it is a state
     * map, the neighbour list recomposes on each packet. hits is a plain list that is only touched
     * under its own lock.
     */
    private val seen = mutableStateMapOf<String, Seen>()

    // foreground scan state, shown on the diagnostics screen
    private var fgScanning by mutableStateOf(false)
    /**
     * Counts every result, target or not. Nothing here resets it, so it grows for the life of the
     * activity.
     */
    private var fgPackets by mutableIntStateOf(0)
    /**
     * Values set here are -1 when no LE scanner is available and -2 when startScan threw. Any
     * other value is the platform error code passed to onScanFailed.
     */
    private var fgScanFail by mutableStateOf<Int?>(null)   // null = no failure
    /**
     * lazy caches the first result, a null one included. The scanner is null when the device has
     * no Bluetooth adapter.
     */
    private val scanner by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
    }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Uses the monotonic clock, so the live window is not skewed by wall-clock changes;
            // readout uses the same clock.
            val now = SystemClock.elapsedRealtime()
            // Only Apple manufacturer data is parsed. Advertisers without it give null data, so
            // beacon is null and the device is still listed.
            val beacon = parseIBeacon(result.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID))
            seen[result.device.address] = Seen(result.device.address, result.scanRecord?.deviceName, result.rssi, beacon, now)
            fgPackets++
            if (beacon?.uuid.equals(PHAROS_UUID, ignoreCase = true)) {
                // readout filters the same list under the same lock, so pruning and reading never
                // overlap.
                synchronized(hits) {
                    // If LIVE_WINDOW_MS is 6,000, a hit at now = 20,000 drops entries older than
                    // 9,000 (11 s back). Pruning only happens when a new hit arrives, but readout
                    // filters by the window anyway.
                    hits.add(Hit(now, result.rssi))
                    // keep a margin beyond the 6 s readout window
                    hits.removeAll { it.atMs < now - LIVE_WINDOW_MS - 5_000 }
                }
            }
        }
        // Clearing fgScanning lets the next startForegroundScan pass its guard and try again.
        override fun onScanFailed(errorCode: Int) { fgScanning = false; fgScanFail = errorCode }
    }

    private fun startForegroundScan() {
        // When permissions are missing it returns without touching fgScanFail, so an earlier
        // failure code stays shown.
        if (fgScanning || !Permissions.permsOk(this)) return
        // Low latency, every match and no batching deliver each advertisement at once for a live
        // RSSI trace. The scan only runs between onResume and onPause.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()
        // The code from a previous failure is cleared before each new attempt.
        fgScanFail = null
        val s = scanner
        if (s == null) { fgScanFail = -1; return }
        // The null filter list means every advertiser is reported. runCatching turns a thrown
        // exception (for example a refused permission) into the -2 code.
        val started = runCatching { s.startScan(null, settings, callback) }.isSuccess
        if (started) fgScanning = true else fgScanFail = -2
    }

    private fun stopForegroundScan() {
        // fgScanning is cleared even if stopScan throws, so state never claims a scan that was
        // asked to stop.
        if (fgScanning) { runCatching { scanner?.stopScan(callback) }; fgScanning = false }
    }

    // Permission requests; once granted, the background scan is armed.
    private var granted by mutableStateOf(false)
    /**
     * Holds the text returned by BeaconScanner.arm for the diagnostics screen.
     */
    private var armResult by mutableStateOf("")
    private val ask =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Re-checks through Permissions instead of the result map, so a partial grant leaves
            // granted false.
            granted = Permissions.permsOk(this)
            if (granted) {
                armResult = BeaconScanner.arm(this)
            } else if (Permissions.coarseOnly(this)) {
                // "Approximate only": getting precise back is settings-only.
                openAppSettings()
            }
        }
    /**
     * Background location is asked for separately, after the foreground location grant.
     */
    private val askBackground =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Arm as soon as background location is granted.
            if (Permissions.backgroundLocationOk(this)) armResult = BeaconScanner.arm(this)
        }
    /**
     * The outcome is ignored here; nothing in this activity depends on it.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Handed to the Home and Diagnostics screens, so every system prompt and settings jump goes
     * through the activity.
     */
    private val actions = object : Actions {
        override fun grantScanAndLocation() { ask.launch(Permissions.needed) }
        override fun grantBackgroundLocation() {
            askBackground.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        override fun grantNotifications() {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or once it
            // is granted, the app settings page is the place to change notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !Permissions.has(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)) {
                askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else openAppSettings()
        }
        override fun allowUnrestrictedBattery() { requestDozeExemption() }
        override fun openBluetoothSettings() {
            // startActivity throws when no activity handles the intent; runCatching ignores that.
            runCatching { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
        }
        override fun openLocationSettings() {
            runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        }
        override fun openAppSettings() { this@MainActivity.openAppSettings() }
        // Arms again on demand and shows the new result, for example after Bluetooth or location
        // is turned back on.
        override fun rearm() { armResult = BeaconScanner.arm(this@MainActivity) }
        override fun testNudge() {
            // Fires a test notification with the current battery percentage.
            Notifier.fire(this@MainActivity, BatteryWatcher.read(this@MainActivity).pct)
        }
    }

    // Charge-nudge state; the tick and threshold live in the AppRoot composable.
    private val charge: ChargeNudge by lazy { AndroidChargeNudge(this) }

    // This phone's sign-in credential.
    internal val cred: DeviceCredential by lazy { DeviceCredential(this) }

    // A token from an enrol link, held until the user confirms it.
    private var pendingEnroll by mutableStateOf<String?>(null)

    /**
     * Works offline from stored values. "(last checked)" marks a label taken from storage, not a
     * fresh answer from the server.
     */
    private fun initialDeviceStatus(): String = when {
        !cred.isEnrolled -> STATUS_NOT_ENROLLED
        cred.label != null -> "Signed in as ${cred.label} (last checked)"
        else -> "Token set, not checked yet"
    }

    /**
     * Turns the server's answer about this phone's token into the diagnostics status line.
     */
    internal fun describe(w: WhoAmI): String = when (w) {
        is WhoAmI.Enrolled -> "Signed in as ${w.label}"
        WhoAmI.Refused -> "Refused by Bramble: token unknown or revoked. Enrol again."
        is WhoAmI.Unreachable -> "Couldn't reach Bramble (${w.why})"
    }

    /**
     * Turns the result of approving a watch's code into a line that names the code.
     */
    internal fun describe(code: String, a: Approval): String = when (a) {
        Approval.APPROVED -> "Approved $code. The watch picks up its sign-in within a few seconds."
        Approval.UNKNOWN_CODE -> "No watch is waiting with $code (expired, or a typo)."
        Approval.REFUSED -> "Refused: this phone's own sign-in is not valid."
        Approval.UNREACHABLE -> "Couldn't reach Bramble. Try again."
    }

    /**
     * Opens the system prompt to exempt this package from battery optimisation.
     */
    private fun requestDozeExemption() {
        runCatching {
            startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"),
            ))
        }.onFailure { openAppSettings() }   // the system dialog can be absent; settings never is
    }

    /**
     * A failure to open app settings is swallowed, leaving the user on the current screen.
     */
    private fun openAppSettings() {
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // granted is set before the first composition so the screens start with the true
        // permission state.
        granted = Permissions.permsOk(this)
        // Schedule the keepalive job for the background scan.
        NudgeJobs.scheduleKeepalive(this)
        enableEdgeToEdge()
        // The link is taken before setContent, so a pending confirmation already shows on the
        // first frame.
        takeEnrollLink(intent)
        setContent {
            JalbetorTheme {
                AppRoot()
            }
        }
        // Ask for anything the background scan still needs, then arm. Already
        // granted: arm straight away.
        if (granted) armResult = BeaconScanner.arm(this)
        else ask.launch(Permissions.needed)
    }

    /**
     * A link opened while the app is running arrives here, not in onCreate.
     */
    override fun onNewIntent(intent: Intent) {   // for a link opened while running
        super.onNewIntent(intent)
        takeEnrollLink(intent)
    }

    private fun takeEnrollLink(intent: Intent?) {
        // An intent without an enrol token leaves both pendingEnroll and the intent untouched.
        val token = DeviceCredential.tokenFromEnrollLink(intent?.data) ?: return
        pendingEnroll = token
        // Clearing the data and storing the intent back means a later getIntent, after rotation or
        // a relaunch from recents, finds no token.
        intent?.data = null   // taken once: a rotation or relaunch from recents
        setIntent(intent)     // must not offer the same confirmation again
    }

    /**
     * Permissions are re-read on every resume because the user may have changed them in settings
     * meanwhile. The background scan is re-armed each time they hold.
     */
    override fun onResume() {
        super.onResume()
        granted = Permissions.permsOk(this)
        startForegroundScan()
        if (granted) armResult = BeaconScanner.arm(this)
    }

    override fun onPause() {
        // The foreground scan stops before the activity leaves the foreground, so it never runs in
        // the background.
        stopForegroundScan()
        super.onPause()
    }

    // Root composable: navigation, dialogs and insets live here.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun AppRoot() {
        // Screen choice lives only in composition; it is not saved across process death.
        var screen by remember { mutableStateOf(Screen.HOME) }
        var snapshot by remember { mutableStateOf<NudgeSnapshot?>(null) }
        var readiness by remember { mutableStateOf<Readiness?>(null) }
        // A local mirror of the stored threshold, so the slider recomposes when it changes.
        var pct by remember { mutableIntStateOf(charge.thresholdPct) }
        // Incremented by the charge loop below; remember(tick) keys "now" to it.
        var tick by remember { mutableIntStateOf(0) }   // once-a-second recompose for time-based text
        val api = remember { DeviceApi(cred) }
        // Kept as a MutableState object, not just a delegate, so suspend helpers outside this
        // composable can write to it.
        val deviceStatusState = remember { mutableStateOf(initialDeviceStatus()) }
        var deviceStatus by deviceStatusState
        // Only the token's length is held in UI state, for display.
        var tokenCharCount by remember { mutableIntStateOf(cred.token.length) }
        val approveStatus = remember { mutableStateOf<String?>(null) }
        val signInLine = remember { mutableStateOf<String?>(null) }
        val signInCode = remember { mutableStateOf<String?>(null) }
        var signInJob by remember { mutableStateOf<Job?>(null) }
        val scope = rememberCoroutineScope()
        // Remembered with scope and api as keys, so the same lambda is passed on each
        // recomposition. The status text is set before the check begins.
        val checkDevice: () -> Unit = remember(scope, api) {
            {
                deviceStatus = "Checking with Bramble…"
                scope.launch { checkDeviceStatus(this@MainActivity, api, deviceStatusState) }
                Unit
            }
        }
        // With a non-blank token, the token is saved with the given URL, or with the current one
        // if the URL is blank. A blank token only changes the base URL. Either way the device is
        // checked again.
        val submitEnroll: (String, String) -> Unit = remember(checkDevice) {
            { token: String, baseUrl: String ->
                // A pasted token with no URL keeps the current host.
                if (token.isNotBlank()) cred.save(token, baseUrl.ifBlank { cred.baseUrl })
                else cred.baseUrl = baseUrl
                tokenCharCount = cred.token.length
                checkDevice()
            }
        }
        // A second tap while a sign-in job is active does nothing.
        val signInWithCode: () -> Unit = remember(scope, submitEnroll) {
            {
                // An active job marks a sign-in in flight; it streams its progress into signInLine
                // and saves the token through submitEnroll once the code is approved.
                if (signInJob?.isActive != true) signInJob = scope.launch {
                    // Fully qualified because the local signInWithCode lambda shadows the
                    // top-level function of the same name.
                    be.jalbetor.ui.signInWithCode(this@MainActivity, submitEnroll, signInLine, signInCode)
                }
                Unit
            }
        }

        // Confirm an enrol link before its token is saved.
        pendingEnroll?.let { pending ->
            AlertDialog(
                onDismissRequest = { pendingEnroll = null },
                confirmButton = {
                    TextButton(onClick = {
                        pendingEnroll = null
                        submitEnroll(pending, cred.baseUrl)
                        screen = Screen.DIAGNOSTICS
                    }) { Text("Enrol") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingEnroll = null }) { Text("Not now") }
                },
                title = { Text("Enrol this phone?") },
                text = { Text("This replaces how this phone signs in to Robin's server (${Uri.parse(cred.baseUrl).host}).") },
            )
        }

        // ── Shopping: read cache-first, then refresh.
        val shopping = remember { HttpShoppingList(this, cred) }
        // A second scope, used for shopping, buzz and watch approval work.
        val screenScope = rememberCoroutineScope()
        // Starts from the cached list and its timestamp, so the screen has content before any
        // network call.
        val shoppingItemsState = remember { mutableStateOf(shopping.cached()) }
        var shoppingItems by shoppingItemsState
        val shoppingCachedAtState = remember { mutableStateOf(shopping.cachedAtMs()) }
        val shoppingCachedAt by shoppingCachedAtState
        val shoppingTroubleState = remember { mutableStateOf<Trouble?>(null) }
        val shoppingTrouble by shoppingTroubleState
        val refreshingState = remember { mutableStateOf(false) }   // a refresh is in flight
        var refreshing by refreshingState
        // The refreshing flag is a guard: taps during a refresh are dropped, and loadShopping
        // clears the flag when it ends.
        val refreshShopping: () -> Unit = remember(screenScope, shopping) {
            {
                if (!refreshing) {
                    refreshing = true
                    screenScope.launch {
                        // A failed refresh keeps the last list on screen; loadShopping clears
                        // refreshing either way.
                        loadShopping(shopping, shoppingItemsState, shoppingCachedAtState, shoppingTroubleState, refreshingState)
                    }
                }
                Unit
            }
        }
        // Runs once when AppRoot enters composition, so the list is refreshed at every launch.
        LaunchedEffect(Unit) { refreshShoppingOnLaunch(refreshShopping) }

        val buzz = remember { PhoneBuzz(this, cred) }
        val buzzUiState = remember { mutableStateOf<BuzzUi>(BuzzUi.Idle) }
        var buzzUi by buzzUiState
        // The diagnostics from the last buzz are read up front, so the panel has them before any
        // press.
        val lastDiagnostics = remember { mutableStateOf(buzz.lastDiagnostics()) }
        val pressBuzz: () -> Unit = remember(screenScope, buzz) {
            {
                // While a send is in flight, further presses are ignored; pressBuzzAndRecord moves
                // buzzUi on from Sending.
                if (buzzUi !is BuzzUi.Sending) {
                    buzzUi = BuzzUi.Sending
                    screenScope.launch { pressBuzzAndRecord(buzz, buzzUiState, lastDiagnostics) }
                }
                Unit
            }
        }
        // Refresh the charge state once a second; the tick also refreshes `now` below.
        LaunchedEffect(Unit) {
            // Loops until AppRoot leaves composition, which cancels the effect.
            while (true) {
                snapshot = charge.snapshot()
                readiness = charge.readiness()
                tick++
                delay(1000)
            }
        }
        // Back from any other screen returns to Home.
        BackHandler(enabled = screen != Screen.HOME) { screen = Screen.HOME }

        Scaffold(
            contentWindowInsets = WindowInsets.safeDrawing,
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            when (screen) {
                                Screen.HOME -> "Jalbetor"
                                Screen.DIAGNOSTICS -> "Under the bonnet"
                                Screen.SHOPPING -> "Shopping"
                            },
                        )
                    },
                    navigationIcon = {
                        if (screen != Screen.HOME) {
                            TextButton(onClick = { screen = Screen.HOME }) {
                                Text("Back")
                            }
                        }
                    },
                    actions = {
                        if (screen == Screen.HOME) {
                            // The button shows only a glyph, so the semantics description gives
                            // accessibility services a name to read.
                            IconButton(
                                onClick = { screen = Screen.DIAGNOSTICS },
                                modifier = Modifier.semantics { contentDescription = "Diagnostics" },
                            ) {
                                Text("⚙")
                            }
                        }
                    },
                )
            },
        ) { padding ->
            // A fresh scroll position for each screen.
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(remember(screen) { ScrollState(0) })) {
                // One "now" for this recomposition, so the buckets and the headline
                // sentence can never disagree about which phase the screen is in.
                val now = remember(tick) { System.currentTimeMillis() }
                when (screen) {
                    // readiness is null until the first tick, so it falls back to a direct read of
                    // charge.readiness().
                    Screen.HOME -> HomeScreen(
                        status = statusFor(readiness ?: charge.readiness(), snapshot, now, ::timeOfDay),
                        thresholdPct = pct,
                        onThreshold = {
                            charge.thresholdPct = it.coerceIn(thresholdRange)
                            pct = charge.thresholdPct
                        },
                        actions = actions,
                        shoppingSentence = homeSentence(shoppingStatusFor(shoppingItems, shoppingCachedAt, now, refreshing, shoppingTrouble)),
                        onOpenShopping = { screen = Screen.SHOPPING },
                        buzz = buzzUi,
                        onBuzz = pressBuzz,
                    )
                    // The diagnostics screen gets a fresh scan readout on each recomposition,
                    // which the one-second tick drives.
                    Screen.DIAGNOSTICS -> DiagnosticsScreen(
                        readiness = readiness ?: charge.readiness(),
                        snap = snapshot,
                        nowMs = now,
                        readout = readout(),
                        armResult = armResult,
                        actions = actions,
                        device = DevicePanelState(
                            baseUrl = cred.baseUrl, status = deviceStatus,
                            tokenLength = tokenCharCount, pairing = approveStatus.value,
                            signInCode = signInCode.value, signInLine = signInLine.value,
                        ),
                        onDeviceSave = { token, url -> submitEnroll(token, url); refreshShopping() },
                        onDeviceCheck = checkDevice,
                        onApproveWatch = { code ->
                            approveStatus.value = "Approving $code…"
                            screenScope.launch { pairDevice(this@MainActivity, code, api, approveStatus) }
                        },
                        onSignInWithCode = signInWithCode,
                        shoppingState = shoppingStatusFor(shoppingItems, shoppingCachedAt, now, refreshing, shoppingTrouble).headline,
                        buzzLast = lastDiagnostics.value,
                    )
                    // Add and complete change the list on screen first, then call the server; both
                    // are given refreshShopping and the trouble state.
                    Screen.SHOPPING -> ShoppingScreen(
                        // The same freshness logic as the Home sentence, so the two
                        // can never disagree about whether the list is stale.
                        status = shoppingStatusFor(shoppingItems, shoppingCachedAt, now, refreshing, shoppingTrouble),
                        refreshing = refreshing,
                        onRefresh = refreshShopping,
                        onComplete = { item: ShoppingItem ->
                            val before = shoppingItems
                            shoppingItems = before.filter { it.id != item.id }
                            screenScope.launch {
                                // The list from before the removal is handed over along with the
                                // item.
                                completeShoppingItem(shopping, item, before, refreshShopping, shoppingItemsState, shoppingTroubleState)
                            }
                            Unit
                        },
                        onAdd = { name: String ->
                            val pendingItem = ShoppingItem("pending-${name.hashCode()}", name)
                            shoppingItems = shoppingItems + pendingItem
                            screenScope.launch {
                                // The new item shows at once under a placeholder id built from
                                // "pending-" and the name's hash, and pendingItem is handed over
                                // with the name.
                                addShoppingItem(shopping, name, refreshShopping, shoppingItemsState, pendingItem, shoppingTroubleState)
                            }
                            Unit
                        },
                    )
                }
            }
        }
    }

    // ── foreground scan diagnostics readout ────────
    private fun readout(): ScanReadout {
        // Uses the same monotonic clock as the scan callback, so the window cut matches the stored
        // hit times.
        val now = SystemClock.elapsedRealtime()
        // RSSI of the target-beacon hits from the last 6 s, oldest first.
        val matchSeries = synchronized(hits) { hits.filter { it.atMs >= now - LIVE_WINDOW_MS }.map { it.rssi } }
        // The neighbour map is copied into a list at this moment.
        return ScanReadout(fgScanning, fgPackets, fgScanFail, matchSeries, seen.values.toList())
    }
}
