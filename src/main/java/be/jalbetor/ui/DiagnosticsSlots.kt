/*
 * Holds fixed composable slot contents for a setup and diagnostics screen. Button contents are
 * RowScope extensions, field labels take no receiver, and the all-granted empty state is a
 * ColumnScope extension. Every slot only emits static text, with no click handlers or state, so
 * the behaviour and layout around each slot come from whichever composable hosts it.
 */
package be.jalbetor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.jalbetor.ui.theme.ok

/**
 * Members are object-level vals, so each lambda is built once and the same instance is shared by
 * every caller.
 */
internal object DiagnosticsSlots {
    /**
     * Empty state of _Set up_, shown once everything is granted.
     */
    val allGranted: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading is bold and tinted with the theme's ok colour to set it apart from the
            // body line.
            Text(
                text = "Set up",
                color = ok,
                fontWeight = FontWeight.Bold,
            )
            // The body text uses 13sp and the default colour.
            Text(
                text = "Everything the background watch needs is granted. Nothing to do.",
                fontSize = 13.sp,
            )
        }
    }

    /**
     * Several slots show the same "Grant" text. Keeping them as separate vals lets one prompt's
     * wording change without touching the others.
     */
    val grantScanAndLocationButton: @Composable RowScope.() -> Unit = {
        Text(text = "Grant")
    }

    val grantBackgroundLocationButton: @Composable RowScope.() -> Unit = {
        Text(text = "Grant")
    }

    val backgroundAppSettingsButton: @Composable RowScope.() -> Unit = {
        Text(text = "App settings")
    }

    val grantNotificationsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Grant")
    }

    val allowUnrestrictedBatteryButton: @Composable RowScope.() -> Unit = {
        Text(text = "Allow")
    }

    val bluetoothSettingsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Bluetooth")
    }

    val locationSettingsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Location")
    }

    val rearmButton: @Composable RowScope.() -> Unit = {
        Text(text = "Re-arm")
    }

    val testNudgeButton: @Composable RowScope.() -> Unit = {
        Text(text = "Test nudge")
    }

    /**
     * The text matches backgroundAppSettingsButton, but this is a separate lambda instance.
     */
    val appSettingsButton: @Composable RowScope.() -> Unit = {
        Text(text = "App settings")
    }

    val checkSignInButton: @Composable RowScope.() -> Unit = {
        Text(text = "Check with Lexie")
    }

    val signInWithCodeButton: @Composable RowScope.() -> Unit = {
        Text(text = "Sign in with a code instead")
    }

    /**
     * Label slots have no scope receiver, unlike the RowScope button slots, so they can be passed
     * where a plain composable is expected.
     */
    val baseUrlLabel: @Composable () -> Unit = {
        Text(text = "Lexie base URL")
    }

    val tokenLabel: @Composable () -> Unit = {
        Text(text = "Device token (paste to replace)")
    }

    val saveButton: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    val pairingCodeLabel: @Composable () -> Unit = {
        Text(text = "Code on the watch")
    }

    /**
     * This is a RowScope button slot like the others.
     */
    val approveWatchButton: @Composable RowScope.() -> Unit = {
        Text(text = "Approve watch")
    }
}
