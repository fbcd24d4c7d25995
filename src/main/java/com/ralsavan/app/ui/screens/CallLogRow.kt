/*
 * Holds one call-log row: raw fields plus preformatted time and duration labels.
 */
package com.ralsavan.app.ui.screens

data class CallLogRow(
    val peer: String,
    val direction: String,
    val status: String,
    val startedAt: Long,
    val timeLabel: String,
    val durationLabel: String,
)
