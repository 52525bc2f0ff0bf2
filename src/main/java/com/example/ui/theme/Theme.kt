package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.data.AppThemeMode

private val LightColors = lightColorScheme(
    primary = Color(0xFF00696B),
    onPrimary = Color.White,
    secondary = Color(0xFF8B5000),
    onSecondary = Color.White,
    tertiary = Color(0xFF3F51B5),
    background = Color(0xFFF7FAFA),
    surface = Color(0xFFF7FAFA),
    onSurface = Color(0xFF161D1D)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF4CDADC),
    onPrimary = Color(0xFF003738),
    secondary = Color(0xFFFFB86E),
    onSecondary = Color(0xFF4A2800),
    tertiary = Color(0xFFB9C3FF),
    background = Color(0xFF0F1515),
    surface = Color(0xFF0F1515),
    onSurface = Color(0xFFDDE4E3)
)

@Composable
fun MorseAsiaTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
