package com.ralsavan.app.vault

import com.ralsavan.app.crypto.Identity
import kotlinx.serialization.Serializable

/** The in-memory contents of an unlocked vault. */
@Serializable
data class VaultData(
    val profile: Profile,
    val settings: Settings,
    val conversations: MutableList<Conversation>,
    var identity: Identity? = null,
    /** auth token for this device */
    var serverToken: String? = null,
    /** address book */
    var contacts: MutableMap<String, String>? = null,
    /** call log */
    val calls: MutableList<CallRecord> = mutableListOf(),
    /** pending read receipts: key -> message ids */
    var owedReads: MutableMap<String, List<String>>? = null,
)
