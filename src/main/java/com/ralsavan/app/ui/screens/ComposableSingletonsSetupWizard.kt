/*
 * Provides the setup wizard's reusable composable pieces: username and password field labels,
 * continue and have-account button labels, a key-role header, redo and enter actions, and a back
 * icon. Texts come from string resources and colours from WocColors, with accent on the
 * have-account label and textSecondary tinting the back arrow. Each val is created once when the
 * object initialises, so every step that uses it gets the same lambda.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors

internal object ComposableSingletonsSetupWizard {
  internal val usernameLabel: @Composable () -> Unit = @Composable { Text(stringResource(R.string.setup_step_username_hint)) }

  internal val passwordLabel: @Composable () -> Unit = @Composable { Text(stringResource(R.string.setup_step_password_hint)) }

  /**
   * The confirm hint differs from passwordLabel's, so the two password fields can be told apart.
   */
  internal val passwordConfirmLabel: @Composable () -> Unit = @Composable { Text(stringResource(R.string.setup_step_password_confirm_hint)) }

  /**
   * RowScope receivers on this and the other label lambdas let them sit directly in a Material3
   * button's content slot.
   */
  internal val continueLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text(stringResource(R.string.action_continue)) }

  internal val haveAccountLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text(
          text = stringResource(R.string.login_have_account),
          color = WocColors.accent,
      ) }

  /**
   * The AnimatedContentScope receiver and KeyRole parameter match AnimatedContent's content
   * lambda, so the header can animate between roles. The scope is unused here, and only the role
   * is forwarded to KeyHeader.
   */
  internal val keyHeader: @Composable AnimatedContentScope.(KeyRole) -> Unit = @Composable fun AnimatedContentScope.(role: KeyRole) {
        KeyHeader(role)
      }

  /**
   * The tertiary colour keeps redo less prominent than the main call to action in enterLabel.
   */
  internal val redoKeysLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text(
          text = stringResource(R.string.wizard_keys_redo),
          color = WocColors.textTertiary,
      ) }

  internal val enterLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text(
          stringResource(R.string.wizard_enter_cta),
          // text style taken from the theme typography
          style = MaterialTheme.typography.labelLarge,
      ) }

  internal val backIcon: @Composable () -> Unit = @Composable { Icon(
          // back icon
          Icons.AutoMirrored.Rounded.ArrowBack,
          contentDescription = stringResource(R.string.action_back),
          tint = WocColors.textSecondary,
      ) }
}
