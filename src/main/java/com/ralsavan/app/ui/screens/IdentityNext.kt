/*
 * Moves the wizard from the Identity page to the Keys page after clearing focus, and does nothing
 * when the identity input is invalid.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class IdentityNext(
  private val identityValid: Boolean,
  private val focus: FocusManager,
  private val pageState: MutableState<WizardPage>,
) : Function0<Unit> {
  override fun invoke() {
    if (!identityValid) return
    focus.clearFocus()
    pageState.value = WizardPage.Keys
  }
}
