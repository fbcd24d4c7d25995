package com.ralsavan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralsavan.app.ui.theme.WocColors

/** A small centred rounded label: day separators and the encryption notice. */
@Composable
fun CenterPill(text: String) {
    Text(
        text,
        modifier = Modifier
            .padding(vertical = 4.dp)
            .background(WocColors.surfaceRaised, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = WocColors.textSecondary,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
    )
}

/**
 * The glyphs are decorative (the menu entry or button beside them carries the text), so they
 * have no content description of their own. [size] is in dp.
 */
@Composable
private fun Glyph(icon: ImageVector, tint: Color, size: Int) {
    Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size.dp))
}

@Composable
fun ReplyGlyph(tint: Color, size: Int) = Glyph(Icons.AutoMirrored.Filled.Reply, tint, size)

@Composable
fun CopyGlyph(tint: Color, size: Int) = Glyph(Icons.Default.ContentCopy, tint, size)

@Composable
fun TrashGlyph(tint: Color, size: Int) = Glyph(Icons.Default.Delete, tint, size)

@Composable
fun ClockGlyph(tint: Color, size: Int) = Glyph(Icons.Default.Schedule, tint, size)
