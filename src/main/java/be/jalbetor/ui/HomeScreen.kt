/*
 * Renders the home tab as one top-aligned column: a mood-coloured mark, the status headline and
 * optional detail, an optional action card, optional nearness and battery lines, then the
 * threshold stepper, the shopping row and the buzz button. Every value arrives as a parameter, and
 * the screen keeps no state of its own. Taps go back out through callbacks, or through Actions via
 * perform, which maps each Fix to one Actions call. The stepper only proposes a new threshold; the
 * number shown changes once the caller passes a new thresholdPct back in.
 */
package be.jalbetor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import be.jalbetor.buzz.BuzzWording
import be.jalbetor.ui.buzz.BuzzUi
import be.jalbetor.ui.charge.Fix
import be.jalbetor.ui.charge.HomeStatus
import be.jalbetor.ui.charge.Mood
import be.jalbetor.ui.charge.Severity
import be.jalbetor.ui.charge.THRESHOLD_STEP_PCT
import be.jalbetor.ui.charge.thresholdRange

/** Home tab body. */
@Composable
internal fun HomeScreen(
    status: HomeStatus,
    thresholdPct: Int,
    onThreshold: (Int) -> Unit,
    actions: Actions,
    shoppingSentence: String,
    onOpenShopping: () -> Unit,
    buzz: BuzzUi,
    onBuzz: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so anything it sets wraps the full-width,
    // horizontally padded column.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))

        // The mark: a tinted disc whose colours follow the mood.
        Mark(mood = status.mood)

        Spacer(Modifier.height(20.dp))

        // The headline, in the error colour when the mood needs the user.
        Text(
            text = status.headline,
            style = MaterialTheme.typography.headlineSmall,
            color = when (status.mood) {
                // Only NEEDS_YOU turns the headline to the error colour; WORKING and UNSURE both
                // use onSurface.
                Mood.NEEDS_YOU -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurface
            },
        )

        // When detail is null, both the spacer and the text are skipped, so no empty gap is left
        // under the headline.
        status.detail?.let {
            Spacer(Modifier.height(10.dp))
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The click lambda captures this ask's fix, so the button always acts on the ask currently
        // shown.
        status.ask?.let { ask ->
            Spacer(Modifier.height(20.dp))
            AskCard(
                severity = ask.severity,
                headline = ask.headline,
                detail = ask.detail,
                button = ask.button,
                onClick = { perform(actions, ask.fix) },
            )
        }

        // A second, calmer line of fact — how close, how full.
        if (status.nearness != null || status.battery != null) {
            // This gap sits inside the null check, so it appears only when at least one of the
            // nearness or battery lines is shown.
            Spacer(Modifier.height(28.dp))
            status.nearness?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
            }
            status.battery?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        Spacer(Modifier.height(36.dp))

        ThresholdRow(thresholdPct = thresholdPct, onThreshold = onThreshold)

        Spacer(Modifier.height(28.dp))

        ShoppingRow(sentence = shoppingSentence, onOpen = onOpenShopping)

        Spacer(Modifier.height(28.dp))

        BuzzRow(buzz = buzz, onBuzz = onBuzz)

        Spacer(Modifier.height(32.dp))
    }
}

/** A button that sends a buzz, followed by the wording of the last result once it is done. */
@Composable
private fun BuzzRow(buzz: BuzzUi, onBuzz: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The button is disabled while the state is Sending and its label switches to the sending
        // wording for that time.
        FilledTonalButton(
            onClick = onBuzz,
            enabled = buzz !is BuzzUi.Sending,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (buzz is BuzzUi.Sending) BuzzWording.SENDING else BuzzWording.ACTION) }
        // Only the Done state shows a result line; any other state shows the button alone.
        if (buzz is BuzzUi.Done) {
            val msg = BuzzWording.message(buzz.result)
            Spacer(Modifier.height(8.dp))
            // Null parts are dropped before joining, so a headline "A" with hint "B" reads "A. B",
            // and with no hint it reads just "A". The colour follows msg.ok: normal when true,
            // error when false.
            Text(
                text = listOfNotNull(msg.headline, msg.hint).joinToString(". "),
                style = MaterialTheme.typography.bodyMedium,
                color = if (msg.ok) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * A row that opens the shopping list: the sentence with a chevron at the end. The tap target is
 * the whole row.
 */
@Composable
private fun ShoppingRow(sentence: String, onOpen: () -> Unit) {
    // clickable is applied before padding, so the 8dp of vertical padding lies inside the tap
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = sentence,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The weighted spacer takes up all leftover width, which pushes the chevron to the far end
        // of the row.
        Spacer(Modifier.weight(1f))
        Text(
            text = "›",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A tinted circle with a smaller dot in its centre; both colours are picked by the mood. */
@Composable
private fun Mark(mood: Mood) {
    val scheme = MaterialTheme.colorScheme
    // The when has no else branch, so each Mood needs its own colour pair here. UNSURE pairs a
    // secondary-container ring with a primary dot.
    val (ringBg, dot) = when (mood) {
        Mood.NEEDS_YOU -> scheme.errorContainer to scheme.error
        Mood.WORKING -> scheme.tertiaryContainer to scheme.tertiary
        Mood.UNSURE -> scheme.secondaryContainer to scheme.primary
    }
    // A 44dp disc holds a centred 16dp dot, which leaves a 14dp ring of the container colour on
    // each side.
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(ringBg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(dot, CircleShape),
        )
    }
}

/** The one action to take. Primary colours while it will only stop soon, error colours
 * for any other severity. */
@Composable
private fun AskCard(
    severity: Severity,
    headline: String,
    detail: String,
    button: String,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Only WILL_STOP_SOON gets primary colours; every other Severity falls to the error pair.
    val (container, onContainer) = if (severity == Severity.WILL_STOP_SOON) {
        scheme.primaryContainer to scheme.onPrimaryContainer
    } else {
        scheme.errorContainer to scheme.onErrorContainer
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = container, contentColor = onContainer),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Only the "will stop soon" ask shows its own headline.
            if (severity == Severity.WILL_STOP_SOON) {
                Text(headline, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
            }
            // The detail and the button always show, while the headline argument goes unused for
            // other severities.
            Text(detail, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            FilledTonalButton(onClick = onClick) { Text(button) }
        }
    }
}

/** The battery-low threshold, stepped by 5 within [thresholdRange]. */
@Composable
private fun ThresholdRow(thresholdPct: Int, onThreshold: (Int) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Remind me below",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The minus button is enabled only while the lowered value would stay within range.
            // For example, at 15 with a step of 5, it is enabled only if thresholdRange.first is
            // 10 or lower.
            TextButton(
                onClick = { onThreshold(thresholdPct - THRESHOLD_STEP_PCT) },
                enabled = thresholdPct - THRESHOLD_STEP_PCT >= thresholdRange.first,
            ) { Text("−") }
            // The fixed 96dp width keeps the two buttons in place as the number of digits changes,
            // for example between 5% and 100%.
            Text(
                text = "$thresholdPct%",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.width(96.dp),
                textAlign = TextAlign.Center,
            )
            // This mirrors the minus button: it is enabled only while the raised value stays at or
            // below thresholdRange.last.
            TextButton(
                onClick = { onThreshold(thresholdPct + THRESHOLD_STEP_PCT) },
                enabled = thresholdPct + THRESHOLD_STEP_PCT <= thresholdRange.last,
            ) { Text("+") }
        }
        // This hint is fixed text and does not read thresholdRange or the current value.
        Text(
            text = "30% is the usual setting. Change it whenever you like — it takes " +
                "effect right away.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * This is an exhaustive when used as an expression, so adding a Fix value stops compilation until
 * it is mapped here. GRANT_PRECISE_LOCATION and GRANT_SCAN_AND_LOCATION both lead to the same
 * grantScanAndLocation call.
 */
private fun perform(actions: Actions, fix: Fix) = when (fix) {
    Fix.TURN_ON_BLUETOOTH -> actions.openBluetoothSettings()
    Fix.TURN_ON_LOCATION -> actions.openLocationSettings()
    Fix.GRANT_SCAN_AND_LOCATION -> actions.grantScanAndLocation()
    Fix.GRANT_PRECISE_LOCATION -> actions.grantScanAndLocation()
    Fix.GRANT_BACKGROUND_LOCATION -> actions.grantBackgroundLocation()
    Fix.GRANT_NOTIFICATIONS -> actions.grantNotifications()
    Fix.ALLOW_UNRESTRICTED_BATTERY -> actions.allowUnrestrictedBattery()
}
