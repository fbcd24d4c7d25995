/*
 * Stores the confirmation text in its own state and then tells the view model that input changed,
 * in the same way as the password handler.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordConfirmChanged(
  private val vm: SetupViewModel,
  private val passwordConfirmState: MutableState<String>,
) : Function1<String, Unit> {
  override fun invoke(passwordConfirm: String) {
    passwordConfirmState.value = passwordConfirm
    vm.onInputChanged()
  }
}
