package com.ralsavan.app.vault

import com.ralsavan.app.crypto.B64
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The vault blob on disk: one JSON file in the [VaultBlobJson] form (KDF settings, cipher,
 * base64 master salt and the three base64 slots). The same text is what the cloud backup
 * uploads and restores.
 */
class VaultStore(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true }

    fun hasVault(): Boolean = file.exists()

    /** The blob, or null when no vault file exists. */
    fun loadBlob(): VaultBlob? {
        val text = readVaultString() ?: return null
        return decode(text)
    }

    @Synchronized
    fun saveBlob(blob: VaultBlob) {
        val wire = VaultBlobJson(
            v = blob.v,
            kdf = KdfJson(blob.kdfAlgo, blob.kdfIter),
            cipher = blob.cipher,
            masterSalt = B64.enc(blob.masterSalt),
            slots = blob.slots.map { SlotJson(B64.enc(it.salt), B64.enc(it.nonce), B64.enc(it.ct)) },
        )
        writeAtomically(json.encodeToString(VaultBlobJson.serializer(), wire))
    }

    /** Deletes the local vault file. */
    @Synchronized
    fun clearVault() {
        file.delete()
    }

    /** The vault file's text as stored, or null when there is none. */
    fun readVaultString(): String? =
        if (file.exists()) file.readText(Charsets.UTF_8) else null

    /** Writes a vault text fetched from the cloud backup as the local vault. */
    fun restoreVault(text: String) {
        saveBlob(decode(text))
    }

    private fun decode(text: String): VaultBlob {
        val wire = json.decodeFromString(VaultBlobJson.serializer(), text)
        return VaultBlob(
            v = wire.v,
            kdfAlgo = wire.kdf.algo,
            kdfIter = wire.kdf.iter,
            cipher = wire.cipher,
            masterSalt = B64.dec(wire.masterSalt),
            slots = wire.slots.map { SlotBytes(B64.dec(it.salt), B64.dec(it.nonce), B64.dec(it.ct)) }
                .toMutableList(),
        )
    }

    /** Temp file then rename, so a failed write never leaves half a vault behind. */
    private fun writeAtomically(text: String) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            error("vault-write-failed")
        }
    }
}
