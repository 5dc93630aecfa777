/*
 * Defines the brand colours and wraps content in MaterialTheme, using either a light scheme built
 * on them or a stock dark scheme.
 */
package com.dalvofen.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The brand orange. */
val DalvofenOrange = Color(0xFFF26B1D)

/** Secondary text. */
val secondaryInk = Color(0xFF6B6B6B)

private val LightColors = lightColorScheme(
    primary = DalvofenOrange,
    onPrimary = Color.White,
    background = Color(0xFFF9F9F9),
    surface = Color.White,
    surfaceVariant = Color(0xFFF2F2F2),
    onSurfaceVariant = secondaryInk,
)

@Composable
fun DalvofenTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The dark scheme takes only the brand orange as primary; every other colour stays at its
    // Material default.
    MaterialTheme(colorScheme = if (darkTheme) darkColorScheme(primary = DalvofenOrange) else LightColors, content = content)
}
