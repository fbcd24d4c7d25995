/*
 * Keeps the login screen's field labels and new-account text as shared composable lambdas. All of
 * the text is read from string resources at composition, so it follows the device locale.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors

internal object ComposableSingletonsLoginScreen {
  internal val usernameLabel: @Composable () -> Unit = @Composable { Text(stringResource(R.string.login_username_hint)) }

  internal val passwordLabel: @Composable () -> Unit = @Composable { Text(stringResource(R.string.login_password_hint)) }

  /**
   * The RowScope receiver lets this lambda fill a Material3 button's content slot directly.
   */
  internal val newAccountLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text(
            text = stringResource(R.string.login_new_account),
            color = WocColors.accent,
        ) }
}
