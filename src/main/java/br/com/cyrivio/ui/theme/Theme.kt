/*
 * Applies Material 3 with one of two fixed color schemes, chosen by the system dark-mode setting.
 * Only the listed roles are set here, and every other role keeps the default of lightColorScheme
 * or darkColorScheme. The colors in Color.kt are not part of either scheme.
 */
package br.com.cyrivio.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1F6F4A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFA8F2C6),
    onPrimaryContainer = Color(0xFF002113),
    secondary = Color(0xFF4D6357),
    tertiary = Color(0xFF8A5100),
    tertiaryContainer = Color(0xFFFFDCBE),
    onTertiaryContainer = Color(0xFF2C1600),
)

/**
 * Some values appear in both schemes in swapped roles: the light primaryContainer is the dark
 * onPrimaryContainer, and the light tertiaryContainer is the dark onTertiaryContainer.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8CD5AB),
    onPrimary = Color(0xFF003822),
    primaryContainer = Color(0xFF005234),
    onPrimaryContainer = Color(0xFFA8F2C6),
    secondary = Color(0xFFB4CCBD),
    tertiary = Color(0xFFFFB870),
    tertiaryContainer = Color(0xFF693C00),
    onTertiaryContainer = Color(0xFFFFDCBE),
)

/** Tema do app: esquema claro ou escuro conforme o sistema. */
@Composable
fun CyriVioTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read on each composition, so changing the system setting recomposes
    // the app with the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
