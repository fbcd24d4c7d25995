/*
 * Routes an edited PIN to the state for its key role: Real, Decoy or Destroy. Any other role
 * changes nothing, and unlike the text handlers it does not notify the view model.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PinChanged(
  private val realPinState: MutableState<String>,
  private val decoyPinState: MutableState<String>,
  private val destroyPinState: MutableState<String>,
) : Function2<KeyRole, String, Unit> {
  override fun invoke(role: KeyRole, pin: String) {
    when (role) {
            KeyRole.Real -> {
      realPinState.value = pin
            }
            KeyRole.Decoy -> {
      decoyPinState.value = pin
            }
            KeyRole.Destroy -> {
      destroyPinState.value = pin
            }
            else -> {
            }
        }
  }
}
