package com.ralsavan.app.ui.screens

import R.a
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors
import j0.c_2

/**
 * Thread screen pieces: the back and call icons, the encryption notice row, and the message action
 * glyphs.
 */
internal object `ComposableSingletons$ThreadScreenKt` {
  internal val lambda_1: @Composable () -> Unit = a(
      -1075427404,
      @Composable { Icon(
          // back icon
          A2.a.E(),
          contentDescription = stringResource(R.string.action_back),
      ) },
      false,
  )

  /**
   * Voice and video call icons have separate content descriptions, so screen readers can tell them
   * apart.
   */
  internal val lambda_2: @Composable () -> Unit = a(
      -888256952,
      @Composable { Icon(
          c_2.y(),
          contentDescription = stringResource(R.string.call_voice),
      ) },
      false,
  )

  internal val lambda_3: @Composable () -> Unit = a(
      55039025,
      @Composable { Icon(
          c_2.K(),
          contentDescription = stringResource(R.string.call_video),
      ) },
      false,
  )

  /**
   * The LazyItemScope receiver makes this an item inside a lazy list, so it scrolls with the other
   * items.
   */
  internal val lambda_4: @Composable LazyItemScope.() -> Unit = a(
      491917595,
      @Composable fun LazyItemScope.() { CenterPill(stringResource(R.string.thread_encrypted_notice)) },
      false,
  )

  /**
   * All three action glyphs are drawn at 22; only delete uses the danger tint.
   */
  internal val lambda_5: @Composable () -> Unit = a(
      -1028098465,
      @Composable { ReplyGlyph(tint = WocColors.textSecondary, 22) },
      false,
  )

  internal val lambda_6: @Composable () -> Unit = a(
      -1345697798,
      @Composable { CopyGlyph(tint = WocColors.textSecondary, 22) },
      false,
  )

  internal val lambda_7: @Composable () -> Unit = a(
      -793613610,
      @Composable { TrashGlyph(tint = WocColors.danger, 22) },
      false,
  )
}
