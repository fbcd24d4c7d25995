/*
 * Seed builds lists of sample conversations whose message timestamps are placed relative to the
 * current clock, so every call yields fresh ids and slightly different times. Each public seed
 * function passes a title, flags, the time since the last message, gaps between messages and
 * message specs to conv. conv attaches a random id and a colour hashed from the title, then
 * buildMessages works backwards from now to timestamp each message. Random values come from Rand
 * through randInt and newId.
 */
package com.ralsavan.app.vault

import com.ralsavan.app.crypto.Rand

object Seed {

    /**
     * Durations are in milliseconds, and every unit from MIN on is a Long because SEC is a Long
     * literal, so expressions like 51 * HOUR are computed in Long.
     */
    private const val SEC  = 1_000L
    private const val MIN  = 60 * SEC
    private const val HOUR = 60 * MIN
    private const val DAY  = 24 * HOUR

    /**
     * avatarColor picks an entry by hash modulo the list size, so adding, removing or reordering
     * colours changes the colour every title maps to.
     */
    private val PALETTE = listOf("#6E9BE6", "#E08D7B", "#C9A24B", "#6FBF9A", "#A98BD9")

    /**
     * Appends two lowercase hex digits per random byte, so eight bytes give sixteen characters
     * after the prefix, as in "c_" plus 16 hex digits.
     */
    fun newId(prefix: String): String = prefix + Rand.bytes(8).toHex()

    // FNV-1a hash of the title picks a stable palette colour.
    fun avatarColor(title: String): String {
        // The state is kept in a 32-bit Int, so each multiply wraps on overflow; the loop hashes
        // UTF-16 code units, so an emoji in a title contributes two steps.
        var h = 0x811C9DC5.toInt()
        for (ch in title) h = (h xor ch.code) * 0x01000193
        // Masking reads h as unsigned so the remainder is never negative; for an empty title h
        // stays 2166136261, the remainder by 5 is 1, and the colour is "#E08D7B".
        return PALETTE[(h.toLong() and 0xFFFFFFFFL).rem(PALETTE.size).toInt()]
    }

    /**
     * Arguments follow conv's order: title, group flag, participants, muted, unread count, time
     * since last message, gaps, messages; the last-message ranges here do not overlap, so the list
     * goes from most recent (minutes) to oldest (days).
     */
    fun seedDecoy(username: String): List<Conversation> = listOf(
        // Mum
        conv(
            "Mum", false, listOf("Mum"), false, 1,
            randInt(3 * MIN, 8 * MIN),
            listOf(randInt(90 * MIN, 3 * HOUR), randInt(25 * SEC, 80 * SEC), randInt(18 * MIN, 50 * MIN),
                randInt(30 * SEC, 120 * SEC), randInt(45 * MIN, 120 * MIN), randInt(40 * SEC, 180 * SEC)),
            listOf(
                spec("Mum", "did you eat something proper today?"),
                spec("me", "yeah had pasta, stop worrying"),
                spec("Mum", "good. your father says hello"),
                spec("me", "tell him hi back"),
                spec("Mum", "are you still coming sunday?"),
                spec("me", "yes around 1"),
                spec("Mum", "perfect, i’ll do the roast 😊"),
            ),
        ),
        // group
        conv(
            "Football Fridays", true,
            listOf("Dan", "Marco", "Priya", "Sam", "Tom", "Jess"), true, 3,
            randInt(40 * MIN, 95 * MIN),
            listOf(randInt(20 * MIN, 70 * MIN), randInt(15 * SEC, 60 * SEC), randInt(30 * SEC, 180 * SEC),
                randInt(8 * MIN, 30 * MIN), randInt(20 * SEC, 90 * SEC), randInt(2 * MIN, 12 * MIN),
                randInt(15 * SEC, 50 * SEC), randInt(30 * SEC, 120 * SEC)),
            listOf(
                spec("Dan", "pitch booked for friday 7pm 👍"),
                spec("Marco", "i’m in"),
                spec("Sam", "can’t do 7 sharp, i’ll be there 7:15"),
                spec("me", "works for me"),
                spec("Tom", "who’s got the bibs this week"),
                spec("Priya", "i’ll bring them"),
                spec("Dan", "need one more, we’re only 9"),
                spec("Jess", "i’ll ask my brother to fill in"),
                spec("Marco", "sorted then, see everyone friday"),
            ),
        ),
        // Jamie
        conv(
            "Jamie ❤️", false, listOf("Jamie"), false, 0,
            randInt(2 * HOUR, 4 * HOUR),
            listOf(randInt(40 * SEC, 180 * SEC), randInt(20 * SEC, 90 * SEC), randInt(2 * MIN, 9 * MIN), randInt(15 * SEC, 60 * SEC)),
            listOf(
                spec("me", "heading home, need anything from the shop?"),
                spec("Jamie", "milk if you pass it"),
                spec("me", "got it"),
                spec("Jamie", "thank you 💛"),
                spec("Jamie", "love you"),
            ),
        ),
        // Landlord
        conv(
            "Landlord", false, listOf("Landlord"), false, 0,
            randInt(26 * HOUR, 33 * HOUR),
            listOf(randInt(6 * MIN, 40 * MIN), randInt(30 * SEC, 180 * SEC), randInt(60 * SEC, 8 * MIN)),
            listOf(
                spec("Landlord", "plumber can come thursday between 9 and 12, does that suit?"),
                spec("me", "thursday morning is fine, thanks"),
                spec("Landlord", "great, he’ll ring the buzzer"),
                spec("me", "👍"),
            ),
        ),
        // Kofi
        conv(
            "Kofi", false, listOf("Kofi"), false, 0,
            randInt(51 * HOUR, 4 * DAY),
            listOf(randInt(20 * SEC, 120 * SEC), randInt(30 * SEC, 240 * SEC), randInt(60 * SEC, 9 * MIN), randInt(15 * SEC, 70 * SEC)),
            listOf(
                spec("Kofi", "mate did you see the game last night"),
                spec("me", "absolute robbery, that was never a penalty"),
                spec("Kofi", "ref needs glasses 😂"),
                spec("me", "haha. pub saturday?"),
                spec("Kofi", "always"),
            ),
        ),
    )

    /**
     * Built the same way as seedDecoy; the last-message ranges for the neighbours group (3–6 h)
     * and Alex (90 min–4 h) overlap, so which of the two is more recent varies between calls.
     */
    fun seedDestroy(username: String): List<Conversation> = listOf(
        // Sofia — most recent
        conv(
            "Sofia", false, listOf("Sofia"), false, 2,
            randInt(4 * MIN, 11 * MIN),
            listOf(randInt(70 * MIN, 120 * MIN), randInt(20 * SEC, 70 * SEC), randInt(12 * MIN, 40 * MIN),
                randInt(25 * SEC, 90 * SEC), randInt(35 * SEC, 180 * SEC)),
            listOf(
                spec("Sofia", "are you free to call later?"),
                spec("me", "after 8 works"),
                spec("Sofia", "ok. mum wants to do something for dad’s birthday"),
                spec("me", "i’m in, whatever you both decide"),
                spec("Sofia", "thinking a surprise dinner"),
                spec("Sofia", "don’t say anything to him 🤫"),
            ),
        ),
        // Group chat
        conv(
            "Flat 3B Neighbours", true,
            listOf("Ana", "Petrit", "Clara", "Ben"), true, 1,
            randInt(3 * HOUR, 6 * HOUR),
            listOf(randInt(25 * MIN, 90 * MIN), randInt(30 * SEC, 180 * SEC), randInt(10 * MIN, 45 * MIN), randInt(20 * SEC, 120 * SEC)),
            listOf(
                spec("Ana", "the stairwell light on floor 3 is out again"),
                spec("Petrit", "i’ll message the caretaker"),
                spec("Clara", "thanks ana"),
                spec("Petrit", "he’ll come tomorrow morning"),
            ),
        ),
        // Alex (work)
        conv(
            "Alex (work)", false, listOf("Alex"), false, 0,
            randInt(90 * MIN, 4 * HOUR),
            listOf(randInt(40 * SEC, 240 * SEC), randInt(2 * MIN, 12 * MIN), randInt(20 * SEC, 80 * SEC)),
            listOf(
                spec("Alex", "did the invoice go out ok?"),
                spec("me", "yeah sent it this morning"),
                spec("Alex", "perfect. see you monday"),
                spec("me", "have a good weekend"),
            ),
        ),
        // Dentist (transactional)
        conv(
            "Dentist", false, listOf("Dentist"), false, 0,
            randInt(27 * HOUR, 34 * HOUR),
            listOf(randInt(5 * MIN, 30 * MIN), randInt(40 * SEC, 240 * SEC)),
            listOf(
                spec("Dentist", "reminder: check-up tuesday at 10:30. reply C to confirm."),
                spec("me", "C"),
                spec("Dentist", "confirmed, see you then."),
            ),
        ),
        // Marcus
        conv(
            "Marcus", false, listOf("Marcus"), false, 0,
            randInt(53 * HOUR, 96 * HOUR),
            listOf(randInt(20 * SEC, 120 * SEC), randInt(40 * SEC, 300 * SEC), randInt(30 * SEC, 90 * SEC)),
            listOf(
                spec("Marcus", "still on for the 5-a-side next week?"),
                spec("me", "yeah count me in"),
                spec("Marcus", "nice, i’ll book the court"),
                spec("me", "legend"),
            ),
        ),
    )

    /**
     * With empty specs, buildMessages returns an empty list and never reads the 0L offset or the
     * gaps.
     */
    fun seedReal(username: String): List<Conversation> = listOf(
        conv("Notes", false, emptyList(), false, 0, 0L, emptyList(), emptyList())
    )

    // ── internals ──────────────────────────────────────────────────────────────

    // Build a conversation. lastMessageAtMs is relative (ms before now);
    // gapsBefore[i] = ms between message i and message i+1.
    private fun conv(
        title: String,
        isGroup: Boolean,
        participants: List<String>,
        muted: Boolean,
        unread: Int,
        lastMessageAtMs: Long,
        gapsBefore: List<Long>,
        specs: List<Triple<String, String, String?>>,
    ): Conversation = Conversation(
        id = newId("c_"),
        title = title,
        isGroup = isGroup,
        participants = participants,
        avatarColor = avatarColor(title),
        muted = muted,
        unread = unread,
        messages = buildMessages(lastMessageAtMs, gapsBefore, specs).toMutableList(),
    )

    private fun buildMessages(
        lastMessageAtMs: Long,
        gapsBefore: List<Long>,
        specs: List<Triple<String, String, String?>>,
    ): List<Message> {
        // last is the absolute time of the final gap position; cursor starts earlier by the sum of
        // all gaps. For example, with now N, 300000 ms ago and gaps [60000, 30000], the messages
        // land at N−390000, N−330000 and N−300000.
        val last = System.currentTimeMillis() - lastMessageAtMs
        val totalGaps = gapsBefore.sum()
        var cursor = last - totalGaps
        // gapsBefore needs at least specs.size − 1 entries, or gapsBefore[i − 1] throws; with
        // exactly that many, the last message lands on last, and any extra entries shift every
        // message earlier by their sum.
        return specs.mapIndexed { i, (from, text, status) ->
            if (i > 0) cursor += gapsBefore[i - 1]
            // A null status falls back to "read", and every spec call in this object leaves status
            // null.
            Message(
                id = newId("m_"),
                from = from,
                body = text,
                ts = cursor,
                status = status ?: "read",
            )
        }
    }

    private fun spec(from: String, text: String, status: String? = null) =
        Triple(from, text, status)

    /**
     * Returns a value in [minInclusive, maxExclusive); when the range is empty or inverted, it
     * returns minInclusive without drawing bytes.
     */
    private fun randInt(minInclusive: Long, maxExclusive: Long): Long {
        val r = maxExclusive - minInclusive
        if (r <= 0) return minInclusive
        val bytes = Rand.bytes(4)
        // The four bytes are combined big-endian into an unsigned value from 0 to 4294967295;
        // masking each with 0xFF stops negative bytes from sign-extending into the higher bits.
        val v = ((bytes[0].toLong() and 0xFFL) shl 24) or
                ((bytes[1].toLong() and 0xFFL) shl 16) or
                ((bytes[2].toLong() and 0xFFL) shl 8)  or
                (bytes[3].toLong() and 0xFFL)
        // For example, with min 180000, max 480000 and v 1000000, r is 300000, 1000000 % 300000 is
        // 100000, and the result is 280000.
        return (v % r) + minInclusive
    }

    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            val u = b.toInt() and 0xff
            // High nibble first, then low nibble, so byte 0xA5 becomes "a5".
            sb.append(HEX[u ushr 4]); sb.append(HEX[u and 0xf])
        }
        return sb.toString()
    }
    private val HEX = "0123456789abcdef"
}
