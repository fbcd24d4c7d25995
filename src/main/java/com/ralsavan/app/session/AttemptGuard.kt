package com.ralsavan.app.session

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Counts wrong PINs in a row, kept in a file so that closing the app does not reset the count.
 */
class AttemptGuard(private val file: File) {
    @Serializable
    private data class Stored(val wrong: Int = 0)

    private val json = Json { ignoreUnknownKeys = true }

    /** A correct PIN (or a self-destruct) starts the count again. */
    @Synchronized
    fun reset() {
        file.delete()
    }

    /** Records one more wrong PIN and returns how many came in a row. */
    @Synchronized
    fun bump(): Int {
        val n = read() + 1
        file.writeText(json.encodeToString(Stored.serializer(), Stored(n)), Charsets.UTF_8)
        return n
    }

    private fun read(): Int =
        if (file.exists()) json.decodeFromString(Stored.serializer(), file.readText(Charsets.UTF_8)).wrong else 0
}
