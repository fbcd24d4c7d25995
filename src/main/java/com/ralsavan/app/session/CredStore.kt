package com.ralsavan.app.session

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The stored sign-in and the no-PIN setting, kept in one JSON file under filesDir. In no-PIN mode
 * the PIN is stored too, so the splash can open the vault without the keypad.
 */
class CredStore(private val file: File) {
    @Serializable
    private data class Stored(
        val username: String? = null,
        val password: String? = null,
        val noPin: Boolean = false,
        val pin: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /** The stored sign-in, or null when none is stored. */
    @Synchronized
    fun load(): Credentials? {
        val s = read()
        val u = s.username ?: return null
        val p = s.password ?: return null
        return Credentials(u, p)
    }

    @Synchronized
    fun save(username: String, password: String) {
        write(read().copy(username = username, password = password))
    }

    /** True when the vault opens at splash with the stored PIN instead of the keypad. */
    var isNoPin: Boolean
        @Synchronized get() = read().noPin
        @Synchronized set(v) {
            write(read().copy(noPin = v))
        }

    @Synchronized
    fun loadPin(): String? = read().pin

    @Synchronized
    fun savePin(pin: String) {
        write(read().copy(pin = pin))
    }

    /** Drops the stored PIN and with it the no-PIN mode: the flag is never on without a PIN. */
    @Synchronized
    fun clearPin() {
        write(read().copy(noPin = false, pin = null))
    }

    /** Forgets the sign-in, the PIN and the no-PIN flag. */
    @Synchronized
    fun clear() {
        file.delete()
    }

    private fun read(): Stored =
        if (file.exists()) json.decodeFromString(Stored.serializer(), file.readText(Charsets.UTF_8)) else Stored()

    private fun write(s: Stored) {
        file.writeText(json.encodeToString(Stored.serializer(), s), Charsets.UTF_8)
    }
}
