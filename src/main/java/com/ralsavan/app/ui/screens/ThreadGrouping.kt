package com.ralsavan.app.ui.screens

import com.ralsavan.app.vault.Message

/**
 * Pure, framework-free grouping policy for the thread bubble list.
 *
 * A bubble joins its neighbour's group when both messages are from the same side,
 * on the same calendar day, and within [GROUP_WINDOW_MS] of each other.
 */

/** Maximum gap in milliseconds between two messages of the same bubble group. */
const val GROUP_WINDOW_MS: Long = 60_000L

/**
 * Precompute presentation-only grouping flags for [messages]. [sameDay] decides
 * calendar-day equality of two timestamps.
 */
fun computeGroups(
    messages: List<Message>,
    sameDay: (Long, Long) -> Boolean,
    windowMs: Long = GROUP_WINDOW_MS,
): List<BubbleGroup> {
    if (messages.isEmpty()) return emptyList()
    // One flag pair per message, in the same order.
    return messages.indices.map { i ->
        val prev = messages.getOrNull(i - 1)
        // getOrNull yields null at both ends, so the first message always starts a group and the
        // last always ends one.
        val next = messages.getOrNull(i + 1)
        // lastInGroup of one message always equals firstInGroup of the next, since both test the same
        // pair. Same sender and day at ts 0, 30_000 and 100_000 give (start, not end), (not start,
        // end), (start, end): the 70_000 gap exceeds 60_000.
        BubbleGroup(
            firstInGroup = prev == null || !grouped(prev, messages[i], sameDay, windowMs),
            lastInGroup = next == null || !grouped(messages[i], next, sameDay, windowMs),
        )
    }
}

/**
 * Whether the list should auto-scroll to the bottom on a new arriving item.
 *
 * True when the list is empty or [lastVisibleIndex] is already within [threshold]
 * items of the last index.
 */
fun shouldAutoScroll(lastVisibleIndex: Int, totalItems: Int, threshold: Int = 2): Boolean =
    totalItems <= 0 || lastVisibleIndex >= totalItems - 1 - threshold

/** True when [prev] and [cur] form one bubble group (same side, day, at most [windowMs] apart). */
fun grouped(
    prev: Message,
    cur: Message,
    sameDay: (Long, Long) -> Boolean,
    windowMs: Long = GROUP_WINDOW_MS,
): Boolean =
    prev.from == cur.from &&
            sameDay(prev.ts, cur.ts) &&
            (cur.ts - prev.ts) in 0..windowMs
