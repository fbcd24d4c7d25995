/*
 * Returns a composable lambda for the top-bar TTL button that draws a clock glyph, tinted accent
 * while a TTL is active and primary otherwise, and adds a short accent-colored label only in the
 * active case.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralsavan.app.ui.theme.WocColors

/** The top-bar TTL button body: a clock glyph, followed by the short TTL label
 *  while a TTL is active. */
internal fun ttlLabelContent(ttlActive: Boolean, ttl: Long?): @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ClockGlyph(if (ttlActive) WocColors.accent else WocColors.textPrimary, 22)
        if (ttlActive) {
            Spacer(Modifier.width(3.dp))
            // A null ttl falls back to 0L, so an active flag without a duration still renders a
            // label.
            Text(
                ttlShortLabel(ttl ?: 0L),
                color = WocColors.accent,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
