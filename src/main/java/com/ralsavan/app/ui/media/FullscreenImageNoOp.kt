/*
 * Shared empty callback for fullscreen image actions that need no behaviour.
 */
package com.ralsavan.app.ui.media

internal val fullscreenImageNoOp: () -> Unit = {}
