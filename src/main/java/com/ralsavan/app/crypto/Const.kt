package com.ralsavan.app.crypto

object Const {
    const val FORMAT_VERSION = 1
    const val SLOT_COUNT = 3

    const val MASTER_SALT_LEN = 16
    const val SLOT_SALT_LEN = 16
    const val KDF_MASTER_LEN = 32
    const val NONCE_LEN = 12
    const val TAG_BITS = 128

    // Minimum wall-clock duration of an unlock attempt, in milliseconds.
    const val MIN_UNLOCK_MS = 350L

    // HKDF info labels that domain-separate the slot and E2EE key derivations.
    val HKDF_INFO_SLOT: ByteArray = "woc-slot-v1".toByteArray(Charsets.UTF_8)
    val HKDF_INFO_E2EE: ByteArray = "woc-e2ee-v1".toByteArray(Charsets.UTF_8)

    const val KDF_ITERATIONS = 600_000

    const val KDF_ALGO = "PBKDF2-SHA256"
    const val CIPHER = "AES-256-GCM"
    /**
     * Every padded plaintext is exactly this many bytes.
     */
    const val PT_SIZE = 65_536
    /**
     * PT_SIZE plus the 16-byte GCM tag (TAG_BITS / 8): 65,536 + 16 = 65,552.
     */
    const val CT_SIZE = 65_552
    const val STORAGE_KEY = "woc.vault"
}
