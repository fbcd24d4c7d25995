/*
 * A single shared callback that takes no arguments and does nothing.
 */
package com.ralsavan.app.ui.screens

internal object MessageBubbleNoOp : Function0<Unit> { override fun invoke() {} }
