/*
 * Resets all three PIN states to empty strings in one call; the Keys page uses it as its clear
 * action.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearPins(
  private val realPinState: MutableState<String>,
  private val decoyPinState: MutableState<String>,
  private val destroyPinState: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    realPinState.value = ""
    decoyPinState.value = ""
    destroyPinState.value = ""
  }
}
