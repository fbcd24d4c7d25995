/*
 * Holds the thread screen's fixed icons and notice as composable lambdas built once and reused:
 * back, voice-call and video-call icons, an encrypted-conversation pill for the message list, and
 * reply, copy and delete glyphs. The three Icon calls take their content descriptions from string
 * resources.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors

internal object ComposableSingletonsThreadScreen {
  internal val backIcon: @Composable () -> Unit =
      @Composable { Icon(
          // back icon
          Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = stringResource(R.string.action_back),
      ) }

  internal val voiceCallIcon: @Composable () -> Unit =
      @Composable { Icon(
          Icons.Default.Call,
          contentDescription = stringResource(R.string.call_voice),
      ) }

  internal val videoCallIcon: @Composable () -> Unit =
      @Composable { Icon(
          Icons.Default.Videocam,
          contentDescription = stringResource(R.string.call_video),
      ) }

  /**
   * The LazyItemScope receiver matches the content of LazyListScope.item, so this can be passed
   * straight into a lazy list as a single item.
   */
  internal val encryptedNotice: @Composable LazyItemScope.() -> Unit =
      @Composable fun LazyItemScope.() { CenterPill(stringResource(R.string.thread_encrypted_notice)) }

  /**
   * Reply and copy share the textSecondary tint while delete uses danger, and all three glyphs
   * receive the same 22.
   */
  internal val replyIcon: @Composable () -> Unit =
      @Composable { ReplyGlyph(tint = WocColors.textSecondary, 22) }

  internal val copyIcon: @Composable () -> Unit =
      @Composable { CopyGlyph(tint = WocColors.textSecondary, 22) }

  internal val deleteIcon: @Composable () -> Unit =
      @Composable { TrashGlyph(tint = WocColors.danger, 22) }
}
