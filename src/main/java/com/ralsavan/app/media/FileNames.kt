package com.ralsavan.app.media

import kotlin.math.max

/** Shared filename hygiene for received attachments — the name is untrusted
 * sender input, so a hostile name must never reach a filesystem path as ../..
 * or a path. Strips path prefixes and ctrl chars, trims, caps length (keeping
 * the extension), never empty. */
object FileNames {
    const val FILE_NAME_MAX = 200
    fun safeFileName(raw: String?): String {
        // Drop any path prefix both separator styles.
        var s = raw.orEmpty().let {
            val cut = max(it.lastIndexOf('/'), it.lastIndexOf('\\'))
            if (cut >= 0) it.substring(cut + 1) else it
        }
        // Strip control chars (0x00–0x1F, 0x7F).
        s = buildString { for (ch in s) if (ch.code > 0x1F && ch.code != 0x7F) append(ch) }
        // Trim surrounding whitespace.
        s = s.trim()
        // "." and ".." would name a directory, not a file.
        if (s.isEmpty() || s == "." || s == "..") return "file"
        // Cap length, preserving the extension.
        if (s.length > FILE_NAME_MAX) {
            val dot = s.lastIndexOf('.')
            // The extension is kept only if the dot isn't first and the extension is at most 12
            // chars, dot included.
            val ext = if (dot > 0 && s.length - dot <= 12) s.substring(dot) else ""
            // E.g. a 250-char name ending ".pdf" becomes its first 196 chars plus ".pdf", 200 in
            // all.
            s = s.substring(0, FILE_NAME_MAX - ext.length) + ext
        }
        return s
    }
}
