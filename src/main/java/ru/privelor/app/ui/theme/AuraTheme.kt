package ru.privelor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val AuraDarkColors = darkColorScheme(
    primary = Color(0xFF8B6CFF),
    onPrimary = Color.White,
    background = Color(0xFF010207),
    onBackground = Color(0xFFF2F3F5),
    surface = Color(0xFF111214),
    onSurface = Color(0xFFF2F3F5),
    error = Color(0xFFF23F43),
)

/** The app is dark only; each look paints its own surfaces over this. */
@Composable
fun AuraTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AuraDarkColors, content = content)
}
