/*
 * No-argument callback that always calls placeCall with true.
 */
package com.ralsavan.app.ui.screens

internal class PlaceCallTrueAction(
    private val placeCall: Function1<Boolean, Unit>
) : Function0<Unit> {
    override fun invoke() { placeCall(true) }
}
