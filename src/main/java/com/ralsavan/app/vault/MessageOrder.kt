package com.ralsavan.app.vault

/**
 * Display order: by server id ascending when both messages have one, else
 * messages with a server id come first, and messages without one are ordered
 * by local ts.
 */
private val DisplayComparator = Comparator<Message> { a, b ->
    val sa = a.serverKey()
    val sb = b.serverKey()
    when {
        // Ids compare as numbers, so "9" sorts before "12"; a non-numeric id counts as missing.
        sa != null && sb != null -> sa.compareTo(sb)
        sa != null -> -1
        sb != null -> 1
        else -> a.ts.compareTo(b.ts)
    }
}

fun displayOrder(messages: List<Message>): List<Message> =
    messages.sortedWith(DisplayComparator)

/** Last message in display order; on ties the later list entry wins. */
fun displayLast(messages: List<Message>): Message? {
    if (messages.isEmpty()) return null
    var last = messages[0]
    for (i in 1 until messages.size) {
        // Using >= 0 lets an equal later entry replace the current one, so ties go to the later
        // entry.
        if (DisplayComparator.compare(messages[i], last) >= 0) {
            last = messages[i]
        }
    }
    return last
}

/** Server id as a number, or null when missing or not numeric. */
private fun Message.serverKey(): Long? = serverId?.toLongOrNull()
