package com.ralsavan.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.ralsavan.app.R
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.ui.nav.Routes
import com.ralsavan.app.ui.theme.WocColors

/** Digits in a PIN; the unlock keypad takes exactly this many. */
private const val PIN_DIGITS = 4

/**
 * The Settings tab: the PIN requirement (turning it off asks first), Change PIN and Delete
 * account (asks first). Each dialog is shown while its flag is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(nav: NavHostController, vm: SettingsViewModel = viewModel()) {
    val showNoPinConfirm = remember { mutableStateOf(false) }
    val showChangePin = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val pinToggled = remember(vm) { SettingsScreenPinToggled(vm, showNoPinConfirm) }

    Scaffold(
        containerColor = WocColors.bg,
        // HomeScreen already keeps clear of the bottom bar; the top bar handles the status bar.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_settings)) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = WocColors.bg,
                    titleContentColor = WocColors.textPrimary,
                ),
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The whole row is the switch, so tapping the label toggles it as well.
            SettingsRow(
                title = "Require PIN",
                modifier = Modifier.toggleable(
                    value = vm.requirePin,
                    role = Role.Switch,
                    onValueChange = pinToggled,
                ),
            ) {
                Switch(
                    checked = vm.requirePin,
                    onCheckedChange = null,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = WocColors.bg,
                        checkedTrackColor = WocColors.accent,
                    ),
                )
            }
            SettingsRow(
                title = "Change PIN",
                modifier = Modifier.clickable(onClick = SettingsScreenShowChangePin(showChangePin)),
            )
            SettingsRow(
                title = "Delete account",
                color = WocColors.danger,
                modifier = Modifier.clickable(onClick = SettingsScreenShowDeleteConfirm(showDeleteConfirm)),
            )
        }
    }

    if (showNoPinConfirm.value) {
        AlertDialog(
            onDismissRequest = SettingsScreenDismissNoPin(showNoPinConfirm),
            confirmButton = {
                TextButton(
                    onClick = SettingsScreenConfirmNoPin(vm, showNoPinConfirm),
                    content = ComposableSingletonsSettingsScreen.noPinConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = SettingsScreenDismissNoPin(showNoPinConfirm),
                    content = ComposableSingletonsSettingsScreen.noPinCancelLabel,
                )
            },
            title = ComposableSingletonsSettingsScreen.noPinTitle,
            text = ComposableSingletonsSettingsScreen.noPinText,
            containerColor = WocColors.surface,
        )
    }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = SettingsScreenDismissDelete(showDeleteConfirm),
            confirmButton = {
                TextButton(
                    onClick = SettingsScreenConfirmDelete(nav, showDeleteConfirm),
                    content = ComposableSingletonsSettingsScreen.deleteConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = SettingsScreenDismissDelete(showDeleteConfirm),
                    content = ComposableSingletonsSettingsScreen.deleteCancelLabel,
                )
            },
            title = ComposableSingletonsSettingsScreen.deleteTitle,
            text = ComposableSingletonsSettingsScreen.deleteText,
            containerColor = WocColors.surface,
        )
    }
    if (showChangePin.value) {
        ChangePinDialog(onSubmit = vm::changePin, onDismiss = { showChangePin.value = false })
    }
}

/** A settings entry: its title, and on the right whatever [trailing] draws. */
@Composable
private fun SettingsRow(
    title: String,
    modifier: Modifier,
    color: Color = WocColors.textPrimary,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = color, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        trailing()
    }
}

/**
 * New PIN twice; Change hands it to [onSubmit] through [ChangePinDialogSubmitAction], which
 * rejects a mismatch and closes the dialog once the change succeeded.
 */
@Composable
private fun ChangePinDialog(onSubmit: (String, (Boolean) -> Unit) -> Unit, onDismiss: () -> Unit) {
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val label = remember { ChangePinDialogButtonLabel(busy) }
    val submit = remember(onSubmit, onDismiss) {
        ChangePinDialogSubmitAction(onSubmit, newPin, confirmPin, error, busy, onDismiss)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = submit,
                // The keypad only enters PIN_DIGITS digits, so a shorter PIN could never unlock.
                enabled = !busy.value && newPin.value.length == PIN_DIGITS,
            ) { label(this) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsSettingsScreen.changePinCancelLabel)
        },
        title = ComposableSingletonsSettingsScreen.changePinTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PinField("New PIN", newPin.value, remember { ChangePinDialogNewPinChanged(newPin, error) })
                PinField("Confirm new PIN", confirmPin.value, remember { ChangePinDialogConfirmPinChanged(confirmPin, error) })
                error.value?.let { Text(it, color = WocColors.danger, style = MaterialTheme.typography.bodySmall) }
            }
        },
        containerColor = WocColors.surface,
    )
}

/** A masked field that takes digits only, at most [PIN_DIGITS] of them. */
@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { v -> if (v.length <= PIN_DIGITS && v.all(Char::isDigit)) onChange(v) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/**
 * Deletes the account: the same teardown as the self-destruct ([destructAccount]: vault file,
 * stored sign-in, cloud backup, lock, connection shut down), then setup replaces the signed-in
 * screens ([DeleteAccountPopUpTo] pops home as well).
 */
fun deleteAccountAndLeave(nav: NavController) {
    // The cloud backup is reached with the sign-in; the session holds it, the store as a fallback.
    val creds = SessionHolder.creds ?: runCatching { ServiceLocator.credStore.load() }.getOrNull()
    if (creds != null) {
        destructAccount(creds)
    } else {
        // No sign-in at all: the cloud backup can't be reached, the local teardown still runs.
        runCatching { ServiceLocator.store.clearVault() }
        SessionHolder.lock()
        runCatching { ServiceLocator.connection.shutdown() }
    }
    nav.navigate(Routes.SETUP) { popUpTo(Routes.HOME, DeleteAccountPopUpTo) }
}
