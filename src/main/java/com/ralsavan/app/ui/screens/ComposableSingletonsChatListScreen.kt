/*
 * Holds the chat list's fixed composable content as lambdas created once when the object
 * initialises, so every caller reuses the same instances.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsChatListScreen {
  internal val topBar: @Composable () -> Unit =
      @Composable { ChatListTopBar() }

  internal val newChatPlus: @Composable () -> Unit =
      @Composable { Text(
            text = "+",
            fontSize = 30.sp,
            fontWeight = FontWeight.Light,
        ) }
}
