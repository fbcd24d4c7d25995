package com.ralsavan.app.ui.screens

import D0.k_2
import H.X2_2
import R.a
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralsavan.app.R

internal object `ComposableSingletons$NewChatScreenKt` {
  internal val lambda_1: @Composable () -> Unit = a(
      -1505648318,
      @Composable { Text(
          stringResource(R.string.newchat_title),
          // text style taken from the theme typography
          style = X2_2.a.current.g,
      ) },
      false,
  )

  /**
   * Screen readers announce the content description, so keep it when swapping the icon.
   */
  internal val lambda_2: @Composable () -> Unit = a(
      -1482743519,
      @Composable { Icon(
          // back icon
          A2.a.E(),
          contentDescription = stringResource(R.string.action_back),
      ) },
      false,
  )

  internal val lambda_3: @Composable () -> Unit = a(
      -215897501,
      @Composable { Text(stringResource(R.string.newchat_username_hint)) },
      false,
  )

  /**
   * A literal, not a string resource, so it reads the same in every language.
   */
  internal val lambda_4: @Composable () -> Unit = a(
      1581552962,
      @Composable { Text("username") },
      false,
  )

  /**
   * A lone "@" drawn with its own font weight and theme style.
   */
  internal val lambda_5: @Composable () -> Unit = a(
      -915963871,
      @Composable { Text(
        text = "@",
        fontWeight = k_2.o,
        style = X2_2.a.current.h,
      ) },
      false,
  )
}
