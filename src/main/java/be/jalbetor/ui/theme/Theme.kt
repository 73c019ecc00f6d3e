/*
 * Supplies the app's Material 3 colours. Two fixed colour schemes, one light and one dark, are
 * built once as private top-level values. JalbetorTheme picks one of them by its dark flag and
 * hands it to MaterialTheme, so any composable inside its content reads those colours through
 * MaterialTheme.colorScheme. The ok property reads from that same current scheme, so it only gives
 * the colour of this theme when it is read inside JalbetorTheme's content.
 */
package be.jalbetor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Jalbetor's light and dark colour schemes; the dark one follows the system by default.
 */
private val LightScheme =
    lightColorScheme(
        primary = Color(0xFF7C5E10),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFFFE08A),
        onPrimaryContainer = Color(0xFF4A3800),
        secondary = Color(0xFF6B5D3E),
        onSecondary = Color(0xFFFFFFFF),
        secondaryContainer = Color(0xFFF5E4BC),
        onSecondaryContainer = Color(0xFF3F3520),
        tertiary = Color(0xFF416136),
        onTertiary = Color(0xFFFFFFFF),
        tertiaryContainer = Color(0xFFC3EDB5),
        onTertiaryContainer = Color(0xFF0B2007),
        error = Color(0xFFA4362C),
        errorContainer = Color(0xFFFFDAD5),
        onError = Color(0xFFFFFFFF),
        onErrorContainer = Color(0xFF410E0B),
        background = Color(0xFFFFFBF0),
        onBackground = Color(0xFF1F1B13),
        surface = Color(0xFFFFFBF0),
        onSurface = Color(0xFF1F1B13),
        surfaceVariant = Color(0xFFEFE3C7),
        onSurfaceVariant = Color(0xFF4E4739),
        surfaceTint = Color(0xFF7C5E10),
        inverseSurface = Color(0xFF35302A),
        inverseOnSurface = Color(0xFFF9EFE0),
        outline = Color(0xFF80785F),
        outlineVariant = Color(0xFFD2C7AB),
        scrim = Color(0xFF000000),
        surfaceBright = Color(0xFFFFFBF0),
        surfaceDim = Color(0xFFE2D8C4),
        surfaceContainerLowest = Color(0xFFFFFFFF),
        surfaceContainerLow = Color(0xFFFFF6E4),
        surfaceContainer = Color(0xFFFBF0DC),
        surfaceContainerHigh = Color(0xFFF5EAD6),
        surfaceContainerHighest = Color(0xFFEFE4D0),
    )

/**
 * Sets the same colour roles as LightScheme, with some values swapped between the two. For
 * example, onPrimaryContainer here is 0xFFFFE08A, which is primaryContainer in the light scheme,
 * and onSecondaryContainer here is the light scheme's secondaryContainer.
 */
private val DarkScheme =
    darkColorScheme(
        primary = Color(0xFFF0C14B),
        onPrimary = Color(0xFF3E2E00),
        primaryContainer = Color(0xFF5A4300),
        onPrimaryContainer = Color(0xFFFFE08A),
        secondary = Color(0xFFD8C7A1),
        onSecondary = Color(0xFF3A3118),
        secondaryContainer = Color(0xFF52472A),
        onSecondaryContainer = Color(0xFFF5E4BC),
        tertiary = Color(0xFFA7D199),
        onTertiary = Color(0xFF14340D),
        tertiaryContainer = Color(0xFF2C4A22),
        onTertiaryContainer = Color(0xFFC3EDB5),
        error = Color(0xFFFFB4AB),
        errorContainer = Color(0xFF93000A),
        onError = Color(0xFF690005),
        onErrorContainer = Color(0xFFFFDAD6),
        background = Color(0xFF16130B),
        onBackground = Color(0xFFEAE2D0),
        surface = Color(0xFF16130B),
        onSurface = Color(0xFFEAE2D0),
        surfaceVariant = Color(0xFF4E4739),
        onSurfaceVariant = Color(0xFFD2C7AB),
        surfaceTint = Color(0xFFF0C14B),
        inverseSurface = Color(0xFFEAE2D0),
        inverseOnSurface = Color(0xFF33302A),
        outline = Color(0xFF9A9179),
        outlineVariant = Color(0xFF4E4739),
        scrim = Color(0xFF000000),
        surfaceBright = Color(0xFF3C3728),
        surfaceDim = Color(0xFF16130B),
        surfaceContainerLowest = Color(0xFF100E08),
        surfaceContainerLow = Color(0xFF1E1A11),
        surfaceContainer = Color(0xFF221E14),
        surfaceContainerHigh = Color(0xFF2D2819),
        surfaceContainerHighest = Color(0xFF383221),
    )

/**
 * The dark default is worked out from the system setting each time this composes, unless the
 * caller passes dark explicitly. Both schemes are built once, so switching only chooses which one
 * to use.
 */
@Composable
fun JalbetorTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The choice is only between the two fixed schemes above; nothing here builds colours from the
    // wallpaper or the device.
    MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme, content = content)
}

/** Colour for an "ok" signal: the current scheme's tertiary colour. */
val ok: Color
    @Composable get() = MaterialTheme.colorScheme.tertiary
