/*
 * Stores the raw, untrimmed username text and then tells the view model that input changed;
 * trimming happens only at creation.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

internal class UsernameChanged(
  private val vm: SetupViewModel,
  private val usernameState: MutableState<String>,
) : Function1<String, Unit> {
  override fun invoke(username: String) {
    usernameState.value = username
    vm.onInputChanged()
  }
}
