package com.ralsavan.app.ui.screens

import D0.k_2
import R.a
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each val is built once, on first use of this object, then reused for every call.
 */
internal object `ComposableSingletons$ChatListScreenKt` {
  internal val lambda_1: @Composable () -> Unit = a(
      -1115974648,
      @Composable { ChatListTopBar() },
      false,
  )

  /**
   * Plain text at 30sp, so the plus sign grows with the user's font scale.
   */
  internal val lambda_2: @Composable () -> Unit = a(
      606334797,
      @Composable { Text(
            text = "+",
            fontSize = 30.sp,
            fontWeight = k_2.l,
        ) },
      false,
  )
}
