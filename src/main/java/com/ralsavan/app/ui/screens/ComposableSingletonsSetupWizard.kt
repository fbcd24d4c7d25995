package com.ralsavan.app.ui.screens

import H.X2_2
import R.a
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors

/**
 * Setup wizard labels: account fields, the continue and have-account actions, the key step header
 * and its controls.
 */
internal object `ComposableSingletons$SetupWizardKt` {
  internal val lambda_1: @Composable () -> Unit = a(
      -592474879,
      @Composable { Text(stringResource(R.string.setup_step_username_hint)) },
      false,
  )

  internal val lambda_2: @Composable () -> Unit = a(
      1130466602,
      @Composable { Text(stringResource(R.string.setup_step_password_hint)) },
      false,
  )

  /**
   * The confirm hint differs from lambda_2's, so the two password fields can be told apart.
   */
  internal val lambda_3: @Composable () -> Unit = a(
      1264053513,
      @Composable { Text(stringResource(R.string.setup_step_password_confirm_hint)) },
      false,
  )

  internal val lambda_4: @Composable RowScope.() -> Unit = a(
      -509115157,
      @Composable fun RowScope.() { Text(stringResource(R.string.action_continue)) },
      false,
  )

  internal val lambda_5: @Composable RowScope.() -> Unit = a(
      625415742,
      @Composable fun RowScope.() { Text(
          text = stringResource(R.string.login_have_account),
          color = WocColors.accent,
      ) },
      false,
  )

  /**
   * The receiver and KeyRole parameter match AnimatedContent's content slot. The header is drawn
   * for whichever role is shown, including during the transition.
   */
  internal val lambda_6: @Composable AnimatedContentScope.(KeyRole) -> Unit = a(
      583695512,
      @Composable fun AnimatedContentScope.(role: KeyRole) {
        KeyHeader(role)
      },
      false,
  )

  /**
   * The tertiary colour keeps redo less prominent than the main call to action in lambda_8.
   */
  internal val lambda_7: @Composable RowScope.() -> Unit = a(
      1245913070,
      @Composable fun RowScope.() { Text(
          text = stringResource(R.string.wizard_keys_redo),
          color = WocColors.textTertiary,
      ) },
      false,
  )

  internal val lambda_8: @Composable RowScope.() -> Unit = a(
      -1355038597,
      @Composable fun RowScope.() { Text(
          stringResource(R.string.wizard_enter_cta),
          // text style taken from the theme typography
          style = X2_2.a.current.m,
      ) },
      false,
  )

  /**
   * Unlike the back icons on the other screens, this one sets a secondary tint.
   */
  internal val lambda_9: @Composable () -> Unit = a(
      -80768831,
      @Composable { Icon(
          // back icon
          A2.a.E(),
          contentDescription = stringResource(R.string.action_back),
          tint = WocColors.textSecondary,
      ) },
      false,
  )
}
