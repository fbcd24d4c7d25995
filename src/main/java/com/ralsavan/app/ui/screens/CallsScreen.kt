/*
 * Shows the call log as a list of rows, or a lone call icon when the log is empty. The screen
 * reads its rows from a view model and reloads them each time the call manager's phase changes.
 * Each stored CallRecord is turned into a CallLogRow ahead of time by toRow, so its time and
 * duration text is already formatted. CallRow then only picks the icon, colours and outcome words
 * for that row.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.ralsavan.app.R
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.ui.theme.WocColors
import com.ralsavan.app.vault.CallRecord
import java.text.DateFormat
import java.util.Date

/**
 * The Calls tab: the call log, newest first, one row per call (peer, direction and outcome, time,
 * duration of a connected call).
 */
@Composable
fun CallsScreen(nav: NavHostController) {
    val vm: CallsViewModel = viewModel()
    val rows by vm.rows.collectAsStateWithLifecycle()
    // The call state is collected here only so that a change in its phase can trigger a refresh;
    // nothing from it is drawn.
    val call by ServiceLocator.callManager.state.collectAsStateWithLifecycle()
    // The log lives in the vault and is read on refresh: on opening the tab, and whenever the
    // call phase changes (a call is logged when it ends).
    LaunchedEffect(call.state) { vm.refresh() }

    Column(Modifier.fillMaxSize().background(WocColors.bg).statusBarsPadding()) {
        Text(
            text = stringResource(R.string.nav_calls),
            color = WocColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 8.dp),
        )
        // With no rows, only a centred icon is shown and there is no text.
        if (rows.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.Call,
                    contentDescription = null,
                    tint = WocColors.textTertiary,
                    modifier = Modifier.size(56.dp),
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are drawn in the order the view model supplies them.
                items(rows) { row ->
                    CallRow(row)
                    // The 76dp inset lines the divider up with the peer name: 20dp row padding,
                    // plus the 44dp avatar, plus the 12dp spacer.
                    HorizontalDivider(color = WocColors.border, modifier = Modifier.padding(start = 76.dp))
                }
            }
        }
    }
}

/**
 * One log entry: a monogram avatar, then the peer and outcome, then the time label at the end.
 */
@Composable
private fun CallRow(row: CallLogRow) {
    // Unanswered incoming calls get the missed glyph in the danger colour.
    val missed = row.direction == "in" && row.status != "completed"
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(WocColors.accent),
            contentAlignment = Alignment.Center,
        ) {
            // Monogram example: a peer of "  alice" trims to "alice" and shows "A". A blank peer
            // has no first character, so it shows "•".
            Text(
                text = row.peer.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "•",
                color = WocColors.avatarMonogram,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = row.peer,
                color = if (missed) WocColors.danger else WocColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(
                    imageVector = when {
                        // Missed is tested before direction so that an unanswered incoming call
                        // gets the missed glyph rather than the received one. An outgoing
                        // "no_answer" call is not missed and gets CallMade.
                        missed -> Icons.AutoMirrored.Filled.CallMissed
                        row.direction == "out" -> Icons.AutoMirrored.Filled.CallMade
                        else -> Icons.AutoMirrored.Filled.CallReceived
                    },
                    contentDescription = null,
                    tint = if (missed) WocColors.danger else WocColors.textTertiary,
                    modifier = Modifier.size(16.dp),
                )
                // Only "no_answer" comes from a string resource. Any other status is title-cased
                // with underscores turned into spaces, so "completed" shows as "Completed".
                val outcome = statusLabel(row.status)
                // The duration is appended only when toRow produced one, giving for example
                // "Completed · 2:05", or just "No answer".
                Text(
                    text = if (row.durationLabel.isEmpty()) outcome else "$outcome · ${row.durationLabel}",
                    color = WocColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(row.timeLabel, color = WocColors.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

/** Outcome words from the logged status: "no_answer" -> "No answer", "missed" -> "Missed". */
@Composable
private fun statusLabel(status: String): String = when (status) {
    "no_answer" -> stringResource(R.string.call_no_answer)
    else -> status.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }
}

/** Display row of one logged call: today's calls show the time, older ones the day and time. */
internal fun CallRecord.toRow(): CallLogRow {
    // The time uses the device locale's short time format. The "today" test in the label below
    // runs against the clock when the row is built, not when it is drawn.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(startedAt))
    return CallLogRow(
        peer = peer,
        direction = direction,
        status = status,
        startedAt = startedAt,
        timeLabel = if (sameDay(startedAt, System.currentTimeMillis())) time else "${dayLabel(startedAt)} $time",
        durationLabel = if (durationMs > 0) callDurationLabel(durationMs) else "",
    )
}

/** "m:ss" like the in-call timer: 125 000 ms gives "2:05". */
private fun callDurationLabel(ms: Long): String {
    // Integer division drops the leftover milliseconds, so 125 999 ms gives 125 s and "2:05".
    // Minutes are not carried into hours: 3 725 000 ms gives "62:05".
    val total = ms / 1000
    return String.format("%d:%02d", total / 60, total % 60)
}
