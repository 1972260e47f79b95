/*
 * Defines the app's fixed colors and maps most of them onto a Material 3 dark color scheme,
 * alongside a small type scale. CbsTheme wraps composable content in MaterialTheme with both, so
 * descendants that read MaterialTheme.colorScheme or MaterialTheme.typography get these values.
 * The scheme and typography are private, so they are reachable only through CbsTheme.
 */
package ru.belmevik.cbs.chat.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Тёмная палитра приложения.
val cbsBackground = Color(0xFF0B111C)
val cbsPanel = Color(0xFF111A2B)
val cbsElevated = Color(0xFF172136)
val cbsAccent = Color(0xFF6366F1)     // primary
val cbsAccentAlt = Color(0xFF8B5CF6)  // secondary
val cbsText = Color(0xFFE8EEFC)
val cbsMuted = Color(0xFF8B98B4)
/**
 * cbsDim and cbsOk map to no scheme role, so only code naming them directly uses them.
 */
val cbsDim = Color(0xFF64748B)
/**
 * Used as the scheme's error role, so Material error states show this red.
 */
val cbsDanger = Color(0xFFEF4444)
val cbsOk = Color(0xFF10B981)

/**
 * Roles not passed here, such as tertiary, keep darkColorScheme's default values.
 */
private val CbsColorScheme: ColorScheme = darkColorScheme(
    primary = cbsAccent,
    onPrimary = Color.White,
    secondary = cbsAccentAlt,
    background = cbsBackground,
    onBackground = cbsText,
    surface = cbsPanel,
    onSurface = cbsText,
    surfaceVariant = cbsElevated,
    onSurfaceVariant = cbsMuted,
    error = cbsDanger,
    outline = Color(0xFF26324A),
)

/**
 * Typography slots not set here, such as headlineLarge or labelLarge, keep Material 3 default
 * styles.
 */
private val CbsTypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 15.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    labelSmall = TextStyle(fontSize = 11.sp),
)

/**
 * Colors and text styles apply only to content composed inside this call.
 */
@Composable
fun CbsTheme(content: @Composable () -> Unit) {
    // Схема всегда тёмная, какой бы ни была системная тема.
    MaterialTheme(
        colorScheme = CbsColorScheme,
        typography = CbsTypography,
        content = content,
    )
}
