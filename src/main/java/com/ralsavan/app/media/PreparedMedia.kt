package com.ralsavan.app.media

/**
 * Result of preparing one picked attachment.
 */
sealed interface PreparedMedia {
    /**
     * Only Ok carries data. TooLarge and Failed are plain outcomes.
     */
    data class Ok(val input: MediaInput) : PreparedMedia
    object TooLarge : PreparedMedia
    object Failed : PreparedMedia
}
