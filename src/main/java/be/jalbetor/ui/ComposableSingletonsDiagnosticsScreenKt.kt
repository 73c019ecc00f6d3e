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
 * Each val on this object is initialised once, so every caller gets the same lambda instance
 * instead of a new one per call. The RowScope receivers let these blocks fill row-scoped content
 * slots, and the plain () -> Unit ones fill slots that give no scope. Several labels repeat
 * ("Grant", "App settings") as separate vals, so changing one val's text leaves the others
 * unchanged.
 */
internal object ComposableSingletonsDiagnosticsScreenKt {
    /**
     * Empty state of _Set up_, shown once everything is granted.
     *
     * Lambda-1245332813
     */
    val lambda_1245332813: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title uses the theme's ok colour and bold weight so the all-granted state stands
            // apart from the rows that still need action.
            Text(
                text = "Set up",
                color = ok,
                fontWeight = FontWeight.Bold,
            )
            // The explicit 13.sp overrides the surrounding text style's size, keeping this line
            // fixed even if the theme's default changes.
            Text(
                text = "Everything the background watch needs is granted. Nothing to do.",
                fontSize = 13.sp,
            )
        }
    }

    /**
     * Lambda-2027401162
     */
    val lambda_2027401162: @Composable RowScope.() -> Unit = {
        Text(text = "Grant")
    }

    /**
     * Lambda584248301
     */
    val lambda584248301: @Composable RowScope.() -> Unit = {
        Text(text = "Grant")
    }

    /**
     * Lambda-1901278634
     */
    val lambda_1901278634: @Composable RowScope.() -> Unit = {
        Text(text = "App settings")
    }

    /**
     * Lambda1591170990
     */
    val lambda1591170990: @Composable RowScope.() -> Unit = {
        Text(text = "Grant")
    }

    /**
     * Lambda-1696873617
     */
    val lambda_1696873617: @Composable RowScope.() -> Unit = {
        Text(text = "Allow")
    }

    /**
     * Lambda-2032642827
     */
    val lambda_2032642827: @Composable RowScope.() -> Unit = {
        Text(text = "Bluetooth")
    }

    /**
     * Lambda-717236706
     */
    val lambda_717236706: @Composable RowScope.() -> Unit = {
        Text(text = "Location")
    }

    /**
     * Lambda358166229
     */
    val lambda358166229: @Composable RowScope.() -> Unit = {
        Text(text = "Re-arm")
    }

    /**
     * Lambda1881289470
     */
    val lambda1881289470: @Composable RowScope.() -> Unit = {
        Text(text = "Test nudge")
    }

    /**
     * Lambda831917469
     */
    val lambda831917469: @Composable RowScope.() -> Unit = {
        Text(text = "App settings")
    }

    /**
     * Lambda-1162534699
     */
    val lambda_1162534699: @Composable RowScope.() -> Unit = {
        Text(text = "Check with Lexie")
    }

    /**
     * Lambda-1216635271
     */
    val lambda_1216635271: @Composable RowScope.() -> Unit = {
        Text(text = "Sign in with a code instead")
    }

    /**
     * Lambda-2012132814
     */
    val lambda_2012132814: @Composable () -> Unit = {
        Text(text = "Lexie base URL")
    }

    /**
     * Lambda890240617
     */
    val lambda890240617: @Composable () -> Unit = {
        Text(text = "Device token (paste to replace)")
    }

    /**
     * Lambda1310242892
     */
    val lambda1310242892: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    /**
     * Lambda332256554
     */
    val lambda332256554: @Composable () -> Unit = {
        Text(text = "Code on the watch")
    }

    /**
     * Lambda752258829
     */
    val lambda752258829: @Composable RowScope.() -> Unit = {
        Text(text = "Approve watch")
    }
}
