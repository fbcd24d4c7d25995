/*
 * Renders a centered, scrollable sign-in form whose username and password live in local remembered
 * state while the view model supplies `busy`, `error` and `restored`. Submission comes from the
 * button or the password field's Done key, both through `doSubmit`, which calls `vm.submit`. While
 * `busy` is true the fields and both buttons are disabled and the main button shows a spinner.
 * When `restored` becomes true, an effect consumes it and then calls `onLoggedIn`. The private
 * `Wordmark` builds the multi-styled brand title shown above the form.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors
import com.ralsavan.app.ui.theme.WocWordmark

/**
 * "Sign in" screen: username and password form that hands the credentials to [LoginViewModel]
 * and forwards to [onLoggedIn] once the view model reports a restored session.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onCreateAccount: () -> Unit, vm: LoginViewModel = viewModel()) {
    val focus = LocalFocusManager.current
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only the username is checked with `isNotBlank`; the password only has to be non-empty, so a
    // password of spaces still enables the button. Example: username "  " gives false, and
    // password " " with username "a" gives true when not busy.
    val canSubmit = username.isNotBlank() && password.isNotEmpty() && !vm.busy

    // The keyboard Done action calls this lambda directly, bypassing the button's `enabled` flag,
    // so it repeats the text checks. It does not check `busy` itself; it relies on the password
    // field being disabled while busy.
    val doSubmit = {
        if (username.isNotBlank() && password.isNotEmpty()) {
            // Clearing focus first dismisses the soft keyboard before the request starts.
            focus.clearFocus()
            vm.submit(username, password)
        }
    }

    // Navigate once `restored` flips to true; `consumeRestored()` resets it so the next mount
    // doesn't auto-forward again.
    LaunchedEffect(vm.restored) {
        // The effect restarts whenever `restored` changes, including to false, so this check is
        // needed. Consuming the flag before navigating keeps it from firing `onLoggedIn` a second
        // time.
        if (vm.restored) {
            vm.consumeRestored()
            onLoggedIn()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // `verticalScroll` together with `imePadding` keeps the lower fields and buttons reachable
        // when the keyboard covers part of the screen. `Arrangement.Center` centers the form only
        // when it is shorter than the viewport.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the form at 420dp so it does not stretch across tablets or landscape screens.
            // On narrower screens it simply takes the available width.
            Column(
                modifier = Modifier.widthIn(max = 420.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.wolf_logo),
                    contentDescription = stringResource(R.string.wolf_logo_desc),
                    modifier = Modifier.size(88.dp),
                )
                Spacer(Modifier.height(16.dp))
                Wordmark()
                Spacer(Modifier.height(28.dp))
                Text(
                    stringResource(R.string.login_title), color = WocColors.textPrimary,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.login_subtitle), color = WocColors.textSecondary,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(24.dp))
                // Capitalization and autocorrect are off so the username is entered exactly as
                // typed. `ImeAction.Next` moves focus to the password field instead of submitting.
                OutlinedTextField(
                    value = username, onValueChange = { username = it; vm.onInputChanged() },
                    modifier = Modifier.fillMaxWidth(), enabled = !vm.busy,
                    label = { Text(stringResource(R.string.login_username_hint)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None, autoCorrect = false,
                        keyboardType = KeyboardType.Text, imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = password, onValueChange = { password = it; vm.onInputChanged() },
                    modifier = Modifier.fillMaxWidth(), enabled = !vm.busy,
                    label = { Text(stringResource(R.string.login_password_hint)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { doSubmit() }),
                    singleLine = true,
                )

                // Inline failure under the form.
                vm.error?.let { error ->
                    val message = when (error) {
                        LoginError.BadAuth -> stringResource(R.string.login_bad_auth)
                        LoginError.NotFound -> stringResource(R.string.login_not_found)
                        LoginError.Generic -> stringResource(R.string.login_error_generic)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        message, modifier = Modifier.fillMaxWidth(), color = WocColors.danger,
                        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall,
                    )
                }

                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = doSubmit,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = canSubmit,
                ) {
                    // The spinner and the restoring label replace the action text while busy. The
                    // button's fixed 52dp height keeps the layout from jumping between the two
                    // states.
                    if (vm.busy) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(stringResource(R.string.login_restoring))
                        }
                    } else {
                        Text(stringResource(R.string.login_action))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Disabled while busy so the user cannot leave the screen in the middle of a
                // submit.
                TextButton(
                    onClick = onCreateAccount,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !vm.busy,
                ) { Text(stringResource(R.string.login_new_account)) }
            }
        }
    }
}

/**
 * Brand wordmark: the first and last words painted with the wordmark brushes, the separators and
 * the middle word in the wordmark's plain color.
 */
@Composable
private fun Wordmark() {
    // All four pieces come from string resources, so translations can change the words without
    // touching the styling.
    val wolfs = stringResource(R.string.wordmark_wolfs)
    val dot = stringResource(R.string.wordmark_dot)
    val of = stringResource(R.string.wordmark_of)
    val chat = stringResource(R.string.wordmark_chat)
    val annotated = buildAnnotatedString {
        // A `brush` span paints the glyphs with a brush such as a gradient rather than a single
        // color. Only the first and last words get one.
        withStyle(SpanStyle(brush = WocWordmark.wolfsBrush)) {
            append(wolfs)
        }
        withStyle(SpanStyle(color = WocWordmark.of)) {
            // The separator is padded with two spaces on each side so the middle word stands apart
            // from the brushed words.
            append("  $dot  ")
        }
        withStyle(SpanStyle(color = WocWordmark.of)) {
            append(of)
        }
        withStyle(SpanStyle(color = WocWordmark.of)) {
            append("  $dot  ")
        }
        withStyle(SpanStyle(brush = WocWordmark.chatBrush)) {
            append(chat)
        }
    }
    // Starts from `headlineMedium` and then fixes size, weight and letter spacing, so theme
    // changes to that style affect only its other attributes, such as font family.
    val style = MaterialTheme.typography.headlineMedium.copy(
        fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
    )
    Text(annotated, textAlign = TextAlign.Center, style = style)
}
