package be.jalbetor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import be.jalbetor.ui.shopping.Freshness
import be.jalbetor.ui.shopping.ShoppingItem
import be.jalbetor.ui.shopping.ShoppingStatus
import be.jalbetor.ui.shopping.Trouble

/**
 * The shopping screen's content: a headline, the unchecked items, and a
 * field for adding new ones.
 *
 * Everything here takes the [ShoppingStatus] it is given and invents nothing.
 *
 * @param status what the list should show
 * @param refreshing whether a refresh is currently in progress
 * @param onRefresh request a refresh
 * @param onComplete a row was ticked as done
 * @param onAdd an item to add to the shopping list
 */
@Composable
fun ShoppingScreen(
    status: ShoppingStatus,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onComplete: (ShoppingItem) -> Unit,
    onAdd: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(20.dp))

        // Headline: shown in the error colour when there is trouble.
        Text(
            text = status.headline,
            style = MaterialTheme.typography.headlineSmall,
            color = when (status.trouble) {
                // These are the same two troubles that disable AddRow. Any other trouble keeps the
                // normal colour.
                Trouble.SESSION_EXPIRED, Trouble.NOT_SET_UP ->
                    MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurface
            },
        )
        status.detail?.let { detail ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = detail,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Refresh, labelled by its state.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label needs both a stale status and at least one item. A stale but empty list
            // shows nothing on the left.
            if (status.stale && status.items.isNotEmpty()) {
                Text(
                    text = "older copy",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // With SpaceBetween a lone child sits at the start, so this zero-height spacer
                // holds the Refresh button at the far end when there is no label.
                Spacer(Modifier.height(0.dp))
            }
            TextButton(
                onClick = onRefresh,
                // Only a running refresh disables the button.
                enabled = !refreshing,
            ) {
                Text(if (refreshing) "Checking…" else "Refresh")
            }
        }

        if (status.items.isNotEmpty()) {
            // The list: one framed block, items separated by rules. It only
            // appears when there is something in it.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                // Dividers go only between rows, so n items get n - 1 rules.
                status.items.forEachIndexed { index, item ->
                    if (index > 0) HorizontalDivider()
                    // Dimming follows freshness, not the stale flag, so rows can be dimmed without
                    // the "older copy" label and the reverse.
                    ItemRow(
                        item = item,
                        dimmed = status.freshness == Freshness.CACHED,
                        onTick = { onComplete(item) },
                    )
                }
            }
        }
        // An empty list gets no wording at all.

        Spacer(Modifier.height(20.dp))

        // Adding an item. Disabled - not hidden - when the request cannot be
        // made.
        AddRow(
            enabled = status.trouble != Trouble.SESSION_EXPIRED &&
                status.trouble != Trouble.NOT_SET_UP,
            onAdd = onAdd,
        )

        Spacer(Modifier.height(32.dp))
    }
}

/** One tappable row: a circle stands in for a checkbox, and tapping the row ticks the item. */
@Composable
private fun ItemRow(
    item: ShoppingItem,
    dimmed: Boolean,
    onTick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row, not just the text, takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onTick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "○",
            style = MaterialTheme.typography.titleMedium,
        )
        // Padding on an empty spacer gives it 6dp on each side, a 12dp gap between circle and
        // text.
        Spacer(Modifier.padding(horizontal = 6.dp))
        Text(
            text = item.value,
            style = MaterialTheme.typography.bodyLarge,
            color = if (dimmed) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            textDecoration = TextDecoration.None,
        )
    }
}

/**
 * A text field whose only way to submit is the keyboard's Done action. The field has no add
 * button.
 */
@Composable
private fun AddRow(
    enabled: Boolean,
    onAdd: (String) -> Unit,
) {
    // remember keeps the draft across recompositions but not across a configuration change. A
    // draft typed before the row becomes disabled stays in the field.
    var draft by remember { mutableStateOf("") }
    // Submits the trimmed text, if any, and clears the field.
    val submit = {
        val value = draft.trim()
        if (value.isNotEmpty()) {
            // Only a non-blank draft is sent and cleared. "  milk " sends "milk", but a
            // whitespace-only draft stays in the field as typed.
            onAdd(value)
            draft = ""
        }
    }
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Add an item") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = { submit() },
        ),
    )
}
