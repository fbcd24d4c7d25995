/*
 * Passes the wizard's input to the view model's create call. The username is trimmed of
 * surrounding whitespace, while the password and PINs are passed exactly as typed.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateAccount(
  private val vm: SetupViewModel,
  private val usernameState: MutableState<String>,
  private val passwordState: MutableState<String>,
  private val realPinState: MutableState<String>,
  private val decoyPinState: MutableState<String>,
  private val destroyPinState: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    vm.create(usernameState.value.trim(),
          passwordState.value, realPinState.value, decoyPinState.value,
          destroyPinState.value)
  }
}
