package com.ralsavan.app.ui.screens

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * Fixed-argument wrapper that always calls placeCall with true.
 */
internal class PlaceCallTrueAction(
    private val placeCall: Function1<Boolean, Unit>
) : Function0<Unit> {
    override fun invoke() { placeCall(true) }
}
