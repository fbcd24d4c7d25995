/*
 * Clears focus and sends the wizard back to the Identity page; unlike the forward step, no
 * validity check guards it.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class ResetToIdentityPage(
  private val focus: FocusManager,
  private val pageState: MutableState<WizardPage>,
) : Function0<Unit> {
  override fun invoke() {
    focus.clearFocus()
    pageState.value = WizardPage.Identity
  }
}
