package com.ralsavan.app.ui.screens

import android.text.format.DateUtils
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/** True when the two epoch-millis instants fall on the same calendar day in the device's zone. */
fun sameDay(a: Long, b: Long): Boolean {
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
        ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/**
 * Date pill text: "Today" / "Yesterday" (the framework's localised relative words), else the
 * medium date of [ts].
 */
fun dayLabel(ts: Long): String {
    val now = System.currentTimeMillis()
    // Yesterday by the calendar, not now - 24 h, so a DST change doesn't shift the boundary.
    val yesterday = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis
    return if (sameDay(ts, now) || sameDay(ts, yesterday)) {
        DateUtils.getRelativeTimeSpanString(ts, now, DateUtils.DAY_IN_MILLIS).toString()
    } else {
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ts))
    }
}

/**
 * Compact duration for the TTL button and the countdowns: "30s", "5m", "1h", "1d", "1w". The
 * largest whole unit is shown; seconds round up so a live countdown never reads "0s" early.
 */
fun ttlShortLabel(ms: Long): String {
    val s = (ms.coerceAtLeast(0L) + 999L) / 1000L
    return when {
        s < 60L -> "${s}s"
        s < 3_600L -> "${s / 60L}m"
        s < 86_400L -> "${s / 3_600L}h"
        s < 604_800L -> "${s / 86_400L}d"
        else -> "${s / 604_800L}w"
    }
}
