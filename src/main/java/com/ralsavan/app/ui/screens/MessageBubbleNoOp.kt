package com.ralsavan.app.ui.screens

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Shared callback that does nothing, for slots that require a handler.
 */
internal object MessageBubbleNoOp : Function0<Unit> { override fun invoke() {} }
