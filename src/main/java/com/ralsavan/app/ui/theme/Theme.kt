/*
 * Defines one dark palette as fixed ARGB colours, the wordmark's gradient brushes and grey, and
 * WocTheme, which passes part of the palette to Material 3's dark colour scheme for the content it
 * wraps.
 */
package com.ralsavan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The app's palette: one dark scheme, amber accent. */
object WocColors {
    val bg = Color(0xFF0E1116)
    val s1 = Color(0xFF151A21)
    val surface = Color(0xFF1A2029)
    val surfaceRaised = Color(0xFF222A35)
    val border = Color(0xFF2B3440)
    val borderStrong = Color(0xFF3C4756)
    val textPrimary = Color(0xFFF1F4F8)
    val textSecondary = Color(0xFFB3BDCA)
    val textTertiary = Color(0xFF7D8898)
    val accent = Color(0xFFF2A93B)
    /**
     * Same RGB as accent, with a lower alpha byte so it tints what lies beneath.
     */
    val accentSubtle = Color(0x33F2A93B)
    val accentRing = Color(0x80F2A93B)
    val danger = Color(0xFFE5484D)
    val success = Color(0xFF3DD68C)
    val tick = Color(0xFF5EB1FF)
    /**
     * Same value as bg.
     */
    val avatarMonogram = Color(0xFF0E1116)
}

/** Colours of the "wolfs · of · chat" wordmark. */
object WocWordmark {
    /**
     * Left-to-right gradient that starts at the accent value.
     */
    val wolfsBrush = Brush.horizontalGradient(listOf(Color(0xFFF2A93B), Color(0xFFF5C26B)))
    /**
     * Same value as textTertiary.
     */
    val of = Color(0xFF7D8898)
    /**
     * Runs from textPrimary to textSecondary.
     */
    val chatBrush = Brush.horizontalGradient(listOf(Color(0xFFF1F4F8), Color(0xFFB3BDCA)))
}

@Composable
fun WocTheme(content: @Composable () -> Unit) {
    // Only these roles are set, and every other role keeps darkColorScheme's default; s1,
    // borderStrong, success, tick and the accent tints are not mapped here. onPrimary is bg, so
    // content on accent fills draws dark on amber.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = WocColors.accent,
            onPrimary = WocColors.bg,
            background = WocColors.bg,
            onBackground = WocColors.textPrimary,
            surface = WocColors.surface,
            onSurface = WocColors.textPrimary,
            surfaceVariant = WocColors.surfaceRaised,
            onSurfaceVariant = WocColors.textSecondary,
            outline = WocColors.border,
            error = WocColors.danger,
        ),
        content = content,
    )
}
