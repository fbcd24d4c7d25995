package com.ralsavan.app.net

/**
 * The server's reply to a successful blob upload.
 */
data class BlobUpload(val blobId: String, val size: Long?, val expiresAt: Long?)
