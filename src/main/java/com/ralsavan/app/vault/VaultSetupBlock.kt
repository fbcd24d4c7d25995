/*
 * Creates a new vault. It draws one master salt, shuffles which position each PIN's slot takes,
 * and builds seeded real, decoy and destroy VaultData. Each is encrypted under a key derived from
 * the username, the password and that PIN, and all three are saved as one VaultBlob through
 * vault.store. execute() does this in a single call. Its nested sealSlot uses the shared
 * masterSalt, and the byPin array it fills is read back in position order.
 */
package com.ralsavan.app.vault

import com.ralsavan.app.crypto.Const
import com.ralsavan.app.crypto.Framing
import com.ralsavan.app.crypto.Identity
import com.ralsavan.app.crypto.Kdf
import com.ralsavan.app.crypto.Rand
import com.ralsavan.app.crypto.Slot

/** Body of [Vault.setup]: seals the real, decoy and destroy slots and saves the blob. */
internal class VaultSetupBlock(
    private val username: String,
    private val identity: Identity,
    private val serverToken: String?,
    private val vault: Vault,
    private val realPin: String,
    private val decoyPin: String,
    private val destroyPin: String,
    private val password: String,
) {
/**
 * Uses vault's json, randDays and store.
 */
fun execute() {
            val masterSalt = Rand.bytes(Const.MASTER_SALT_LEN)
            // Each PIN's slot position is drawn from a Fisher–Yates shuffle of [0,1,2]
            // using the Rand source.
            val order = IntArray(Const.SLOT_COUNT) { it }
            // The loop only swaps entries, so order stays a permutation of its start values.
            for (i in 2 downTo 1) {
                val j = Rand.randomIndex(i + 1)
                val tmp = order[i]; order[i] = order[j]; order[j] = tmp
            }
            // An order of [2,0,1] puts the real slot at index 2, the decoy at 0 and destroy at 1.
            val realIdx = order[0]; val decoyIdx = order[1]; val destroyIdx = order[2]

            // REAL slot: joined "now", carries the identity and server token.
            val now = System.currentTimeMillis()
            val realData = VaultData(
                profile = Profile(username = username, createdAt = now),
                settings = Settings(onOpen = "none"),
                conversations = Seed.seedReal(username).toMutableList(),
                identity = identity,
                serverToken = serverToken,
            )
            // DECOY slot: join date backdated by a random 7–45 days.
            val decoyData = VaultData(
                profile = Profile(
                    username = username,
                    createdAt = now - vault.randDays(7, 45),
                ),
                settings = Settings(onOpen = "none"),
                conversations = Seed.seedDecoy(username).toMutableList(),
            )
            // DESTROY slot: backdated like the decoy, with onOpen "scrubOthers".
            val destroyData = VaultData(
                profile = Profile(
                    username = username,
                    createdAt = now - vault.randDays(7, 45),
                ),
                settings = Settings(
                    onOpen = "scrubOthers",
                ),
                conversations = Seed.seedDestroy(username).toMutableList(),
            )

            val byPin = arrayOfNulls<SlotBytes>(Const.SLOT_COUNT)

            // Every slot shares masterSalt, so its key differs only through the PIN's ikm and a
            // fresh slotSalt per slot.
            fun sealSlot(pin: String, data: VaultData): SlotBytes {
                val ikm = Framing.ikmFor(username, password, pin)
                val master = Kdf.deriveMaster(ikm, masterSalt)
                val slotSalt = Rand.bytes(Const.SLOT_SALT_LEN)
                val slotKey = Kdf.deriveSlotKeyBytes(master, slotSalt)
                // The whole VaultData is serialized to JSON bytes before encryption.
                val plaintext = vault.json.encodeToString(VaultData.serializer(), data).encodeToByteArray()
                val enc = Slot.encryptSlot(slotKey, plaintext)
                // Key material is wiped once the ciphertext exists.
                ikm.wipe(); master.wipe(); slotKey.wipe()
                // The stored slot keeps its salt so the same key can be derived again.
                return SlotBytes(slotSalt, enc.nonce, enc.ct)
            }

            byPin[realIdx] = sealSlot(realPin, realData)
            byPin[decoyIdx] = sealSlot(decoyPin, decoyData)
            byPin[destroyIdx] = sealSlot(destroyPin, destroyData)

            // Collect the slots in their shuffled positions.
            val wire = ArrayList<SlotBytes>(Const.SLOT_COUNT)
            // The `!!` relies on the three indices above being distinct, so each position was
            // filled.
            for (i in 0 until Const.SLOT_COUNT) wire += byPin[i]!!
            // The blob carries the master salt and KDF and cipher settings, the inputs needed to
            // derive slot keys again.
            vault.store.saveBlob(
                VaultBlob(Const.FORMAT_VERSION, Const.KDF_ALGO, Const.KDF_ITERATIONS,
                          Const.CIPHER, masterSalt, wire),
            )
        }
}
