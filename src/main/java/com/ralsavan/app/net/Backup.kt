/*
 * Backs up the local vault to the server and restores it from there through ApiClient, Vault and
 * VaultStore. An upload needs a session with an identity and a non-empty server token, while
 * restore and wipe first log in with a username and password to get a token. openNetworkAction
 * decides what to do with the network when a vault opens. Server replies become a Boolean or a
 * RestoreVerdict.
 */
package com.ralsavan.app.net

import com.ralsavan.app.vault.Session
import com.ralsavan.app.vault.Vault
import com.ralsavan.app.vault.VaultStore

/**
 * Cloud-backup application layer.
 */
class Backup(
    private val api: ApiClient,
    private val vault: Vault,
    private val store: VaultStore,
) {
    /** What to do with the network when a vault is opened. */
    enum class NetworkAction {
        Destroy,
        Sync,
        None,
    }

    private fun backupToken(s: Session): String? {
        // The identity is checked but never used; without one, there is no token.
        vault.getIdentity(s) ?: return null
        return vault.getServerToken(s)?.takeIf { it.isNotEmpty() }
    }

    suspend fun backupCurrent(s: Session) {
        // Returns silently without a token or a local vault, and ignores the result of putVault.
        val token = backupToken(s) ?: return
        val bytes = store.readVaultString() ?: return
        api.putVault(token, bytes)
    }

    fun openNetworkAction(s: Session): NetworkAction {
        // Checked first, so a scrub-others session gets Destroy even when an identity exists.
        if (vault.isScrubOthersOpen(s)) return NetworkAction.Destroy
        if (vault.getIdentity(s) != null) return NetworkAction.Sync
        return NetworkAction.None
    }

    /** Best-effort backup wipe. */
    suspend fun wipeCloudBackup(username: String, password: String): Boolean = runCatching {
        val tokRes = api.login(username, password)
        // Returns false from the whole function. deleteVault's result is not checked, so true only
        // means the calls did not throw.
        if (tokRes !is NetResult.Ok || tokRes.value.isEmpty()) return false
        api.deleteVault(tokRes.value)
        true
    }.getOrDefault(false)

    /** Pull the encrypted vault blob from the cloud and write it locally (pre-login). */
    suspend fun restoreFromCloud(username: String, password: String): RestoreVerdict {
        val tok = api.login(username, password)
        if (tok !is NetResult.Ok || tok.value.isEmpty()) {
            // A 401 gives BadAuth and any other failure gives Error.
            return if (tok.status == 401) RestoreVerdict.BadAuth else RestoreVerdict.Error
        }
        return when (val got = api.getVault(tok.value)) {
            is NetResult.Ok -> runCatching {
                // If writing the blob locally throws, the result is Error.
                store.restoreVault(got.value)
                RestoreVerdict.Ok
            }.getOrDefault(RestoreVerdict.Error)
            else -> when (got.status) {
                401 -> RestoreVerdict.BadAuth
                404 -> RestoreVerdict.NotFound
                else -> RestoreVerdict.Error
            }
        }
    }
}
