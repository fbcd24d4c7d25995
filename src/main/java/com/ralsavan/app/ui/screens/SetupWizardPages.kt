/*
 * Renders the wizard page chosen by an animated content host: Identity edits the username and
 * passwords, Keys edits three PINs and submits, and Done shows the trimmed username. Every page
 * reads and writes states owned by the caller, so input stays in place when the user switches
 * pages.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

internal class SetupWizardPages(
  private val vm: SetupViewModel,
  private val usernameValid: Boolean,
  private val identityValid: Boolean,
  private val onSwitchToLogin: Function0<Unit>,
  private val onCreated: Function0<Unit>,
  private val usernameState: MutableState<String>,
  private val passwordState: MutableState<String>,
  private val passwordConfirmState: MutableState<String>,
  private val focus: FocusManager,
  private val pageState: MutableState<WizardPage>,
  private val realPinState: MutableState<String>,
  private val decoyPinState: MutableState<String>,
  private val destroyPinState: MutableState<String>,
) : @Composable (AnimatedContentScope, WizardPage) -> Unit {
  @Composable
  override fun invoke(
    scope: AnimatedContentScope,
    page: WizardPage,
  ) {
    when (page) {
            WizardPage.Identity -> {
      val username: String = usernameState.value
      val password: String = passwordState.value
      val passwordConfirm: String = passwordConfirmState.value
      // Handlers are remembered with vm as the key, so the callbacks stay stable across
      // recompositions and are rebuilt only when the view model changes.
      val onUsernameChanged: Function1<String, Unit> = remember(vm) { UsernameChanged(vm,
          usernameState) }
      val onPasswordChanged: Function1<String, Unit> = remember(vm) { PasswordChanged(vm,
          passwordState) }
      val onPasswordConfirmChanged: Function1<String, Unit> = remember(vm) {
          PasswordConfirmChanged(vm, passwordConfirmState) }
      // The combined flag requires valid input and an idle view model. IdentityNext is built again
      // on each composition rather than remembered, so it always holds the current validity flag.
      IdentityPage(username,
          password,
          passwordConfirm,
          onUsernameChanged,
          onPasswordChanged,
          onPasswordConfirmChanged,
          usernameValid,
          identityValid && !vm.busy,
          vm.error,
          !vm.busy,
          IdentityNext(identityValid,
              focus,
              pageState),
          onSwitchToLogin)
      }
            WizardPage.Keys -> {
      val realPin: String = realPinState.value
      val decoyPin: String = decoyPinState.value
      val destroyPin: String = destroyPinState.value
      // These remembers have no key, so they keep the first PIN states for the life of this call
      // site.
      val onPinChanged: Function2<KeyRole, String, Unit> = remember {
          PinChanged(realPinState, decoyPinState, destroyPinState) }
      val onClear: Function0<Unit> = remember {
          ClearPins(realPinState, decoyPinState, destroyPinState) }
      // CreateAccount reads the states only when it is invoked, so remembering it with vm as the
      // key still submits the latest typed values.
      KeysPage(realPin,
          decoyPin,
          destroyPin,
          onPinChanged,
          onClear,
          vm.busy,
          vm.error,
          remember(vm) { CreateAccount(vm, usernameState, passwordState,
              realPinState, decoyPinState, destroyPinState) })
      }
            WizardPage.Done -> {
      // The name is trimmed the same way as the username sent to create, so the name shown matches
      // the one submitted.
      DonePage(usernameState.value.trim(),
          onCreated)
      }
            else -> {
            }
        }
  }
}
