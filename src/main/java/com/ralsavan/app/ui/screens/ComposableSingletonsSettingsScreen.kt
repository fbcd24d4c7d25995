/*
 * Groups the settings screen's dialog pieces as composable lambdas created once: button labels,
 * titles and body text. In each dialog the confirm label uses the danger colour and the cancel
 * label uses textSecondary. This keeps destructive and dismissing actions looking the same from
 * one dialog to the next.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralsavan.app.ui.theme.WocColors

/**
 * Two confirm dialogs share this object: turning off the PIN (the noPin vals) and deleting the
 * account (the delete vals).
 */
internal object ComposableSingletonsSettingsScreen {
  /**
   * The RowScope receiver matches the content slot of Material3 buttons such as TextButton, so
   * this can be passed in directly as a dialog button's content.
   */
  internal val noPinConfirmLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() { Text("Turn off", color = WocColors.danger) }

  internal val noPinCancelLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() { Text("Cancel", color = WocColors.textSecondary) }

  internal val noPinTitle: @Composable () -> Unit =
      @Composable { Text("Turn off PIN?") }

  internal val noPinText: @Composable () -> Unit =
      @Composable { Text(
          "Anyone who opens your phone goes straight into this vault — no PIN, and the decoy/duress protection is bypassed. Only do this on a device you fully trust.",
      ) }

  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() { Text("Delete", color = WocColors.danger) }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() { Text("Cancel", color = WocColors.textSecondary) }

  internal val deleteTitle: @Composable () -> Unit =
      @Composable { Text("Delete account?") }

  internal val deleteText: @Composable () -> Unit =
      @Composable { Text(
          "This permanently erases this vault, its cloud backup and your saved sign-in on this device. This cannot be undone.",
      ) }

  /**
   * The change-PIN dialog uses the same cancel styling as the other two dialogs; only its cancel
   * label and title are kept in this object.
   */
  internal val changePinCancelLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() { Text("Cancel", color = WocColors.textSecondary) }

  internal val changePinTitle: @Composable () -> Unit =
      @Composable { Text("Change PIN") }
}
