/*
 * Supplies the new-chat screen's title, back icon, username label and placeholder, and an at-sign,
 * each as a composable lambda built once and reused. The title, label and icon description come
 * from string resources, while the placeholder and at-sign are literal text.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.ralsavan.app.R

internal object ComposableSingletonsNewChatScreen {
  internal val title: @Composable () -> Unit =
      @Composable { Text(
          stringResource(R.string.newchat_title),
          // text style taken from the theme typography
          style = MaterialTheme.typography.titleLarge,
      ) }

  /**
   * AutoMirrored makes the arrow flip in right-to-left layouts, and the resource description is
   * what accessibility services read out.
   */
  internal val backIcon: @Composable () -> Unit =
      @Composable { Icon(
          // back icon
          Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = stringResource(R.string.action_back),
      ) }

  internal val usernameLabel: @Composable () -> Unit =
      @Composable { Text(stringResource(R.string.newchat_username_hint)) }

  internal val usernamePlaceholder: @Composable () -> Unit =
      @Composable { Text("username") }

  /**
   * The explicit SemiBold weight overrides the weight inside titleMedium, because Text parameters
   * take precedence over its style.
   */
  internal val atSign: @Composable () -> Unit =
      @Composable { Text(
        text = "@",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
      ) }
}
