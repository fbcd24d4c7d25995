/*
 * Stores the typed password text in shared state and then tells the view model that input changed.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordChanged(
  private val vm: SetupViewModel,
  private val passwordState: MutableState<String>,
) : Function1<String, Unit> {
  override fun invoke(password: String) {
    passwordState.value = password
    vm.onInputChanged()
  }
}
