/*
 * Runs a three-page account setup: a username and password form, a keypad where three distinct
 * four-digit keys are each entered twice, and a closing card that shows the resulting @handle.
 * SetupWizard holds every entered value and the current page, and passes them down to the page
 * composables as plain values plus callbacks. The values reach the view model's create call only
 * after all three keys are committed. Effects watch the view model's created and error flags:
 * success moves to the done page, and a taken username sends the user back to the first page. The
 * keys page runs its own create-then-confirm loop, hands each completed entry to the pure pinStep
 * function, and reports accepted keys upward in the fixed order real, decoy, destroy.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors
import com.ralsavan.app.ui.theme.WocWordmark
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * The first-run setup wizard: identity (username and password), the three keys, then a done page
 * showing the new handle. Account creation itself is left to [SetupViewModel].
 */

private const val MIN_PASSWORD_LEN = 8
/**
 * A username must be 3 to 32 characters taken only from ASCII letters, digits and underscore,
 * anchored at both ends. So "wolf_1" passes while "ab" and "wolf-1" fail. It is always matched
 * against the trimmed input.
 */
private val USERNAME_RE = Regex("^[A-Za-z0-9_]{3,32}$")

/**
 * Root composable for first-run setup. onCreated is called from the done page's enter button, not
 * at the moment the account is made, so the user always sees their handle before leaving.
 */
@Composable
fun SetupWizard(
    onCreated: () -> Unit,
    onSwitchToLogin: () -> Unit,
    vm: SetupViewModel = viewModel(),
) {
    // Focus is cleared before each page change so the keyboard does not stay open over the next
    // page.
    val focus = LocalFocusManager.current
    // The current page lives in remembered state, not in the view model, so it starts again at
    // Identity whenever this composable is composed anew.
    var page by remember { mutableStateOf(WizardPage.Identity) }

    // Page-1 input.
    var username by remember { mutableStateOf("") }
    // The password is kept exactly as typed and never trimmed, while the username is trimmed at
    // every use.
    var password by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }

    // Page-2 committed keys (empty until the matching round is done).
    var realPin by remember { mutableStateOf("") }
    // Each key string is either empty or a full PIN_LENGTH entry. KeysPage treats anything shorter
    // as not yet set and makes the first such key the active round.
    var decoyPin by remember { mutableStateOf("") }
    var destroyPin by remember { mutableStateOf("") }

    // Runs whenever the created flag changes. On true it acknowledges the flag through
    // consumeCreated, drops keyboard focus and jumps to the done page. The done page gets no back
    // button, so the wizard cannot return to the forms afterwards.
    LaunchedEffect(vm.created) {
        if (vm.created) {
            vm.consumeCreated()
            focus.clearFocus()
            page = WizardPage.Done
        }
    }
    // A taken username is only reported after create, which is pressed on the keys page, so the
    // wizard returns to the identity page where the field shows the taken message. The three keys
    // stay in state, so pressing Continue again lands straight on the ready panel.
    LaunchedEffect(vm.error) {
        if (vm.error == SetupError.UsernameTaken) page = WizardPage.Identity
    }

    // Validity is recomputed on every recomposition from the raw fields. For example, username "
    // wolf " is valid because of the trim, and password "abcdefgh" with confirm "abcdefgh" meets
    // the 8-character minimum.
    val usernameValid = USERNAME_RE.matches(username.trim())
    val identityValid =
        password.length >= MIN_PASSWORD_LEN && password == passwordConfirm
    // Gates only the Continue button, which is the single path from Identity to Keys.
    val identityCanContinue = usernameValid && identityValid

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // systemBarsPadding keeps content clear of the status and navigation bars, and the 20 dp
        // side padding applies to every page.
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top bar gets the page ordinal so its step indicator follows the current page.
            // Back is offered only on the keys page; it always returns to identity and clears none
            // of the entered keys.
            WizardTopBar(
                pageIndex = page.ordinal,
                showBack = page == WizardPage.Keys,
                onBack = {
                    focus.clearFocus()
                    page = WizardPage.Identity
                },
            )

            // weight(1f) lets the page area take all the height left under the top bar. Pages
            // cross-fade on each change.
            AnimatedContent(
                targetState = page,
                modifier = Modifier.fillMaxWidth().weight(1f),
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "wizard-page",
            ) { target ->
                when (target) {
                    // enabled follows vm.busy, so the fields lock while create is running. The
                    // error is passed through so the taken-username hint can show.
                    WizardPage.Identity ->
                        IdentityPage(
                            username = username,
                            onUsername = { username = it },
                            password = password,
                            onPassword = { password = it },
                            passwordConfirm = passwordConfirm,
                            onPasswordConfirm = { passwordConfirm = it },
                            usernameValid = usernameValid,
                            canContinue = identityCanContinue,
                            error = vm.error,
                            enabled = !vm.busy,
                            onContinue = {
                                focus.clearFocus()
                                page = WizardPage.Keys
                            },
                            onSwitchToLogin = onSwitchToLogin,
                        )

                    // onCommit stores the accepted PIN under its role. onRedoAll empties all three
                    // keys, which makes Real the active round again.
                    WizardPage.Keys ->
                        KeysPage(
                            realPin = realPin,
                            decoyPin = decoyPin,
                            destroyPin = destroyPin,
                            onCommit = { role, pin ->
                                when (role) {
                                    KeyRole.Real -> realPin = pin
                                    KeyRole.Decoy -> decoyPin = pin
                                    KeyRole.Destroy -> destroyPin = pin
                                }
                            },
                            onRedoAll = {
                                realPin = ""
                                decoyPin = ""
                                destroyPin = ""
                            },
                            busy = vm.busy,
                            error = vm.error,
                            onCreate = {
                                vm.create(username.trim(), password, realPin, decoyPin, destroyPin)
                            },
                        )

                    // The done page shows the trimmed name, the same value that was passed to
                    // create.
                    WizardPage.Done ->
                        DonePage(
                            username = username.trim(),
                            onEnter = onCreated,
                        )
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────────────────────────
// Page 1 — identity (username + password, confirmed once)
// ─────────────────────────────────────────────────────────────────────────────────────────────────

@Composable
internal fun IdentityPage(
    username: String,
    password: String,
    passwordConfirm: String,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onPasswordConfirm: (String) -> Unit,
    usernameValid: Boolean,
    canContinue: Boolean,
    error: SetupError?,
    enabled: Boolean,
    onContinue: () -> Unit,
    onSwitchToLogin: () -> Unit,
) {
    // The outer column scrolls and applies imePadding so the fields can be scrolled above the
    // on-screen keyboard. The inner column caps the form at 420 dp wide on large screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            Image(
                painter = painterResource(R.drawable.wolf_logo),
                contentDescription = stringResource(R.string.wolf_logo_desc),
                modifier = Modifier.size(72.dp),
            )
            Spacer(Modifier.height(14.dp))
            Wordmark()
            Spacer(Modifier.height(24.dp))

            Text(
                stringResource(R.string.wizard_p1_title),
                color = WocColors.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.wizard_p1_subtitle),
                color = WocColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))

            // The hint takes the first matching case. A taken-username error from the view model
            // wins, then a non-empty name that breaks the rule, else the rule text in a neutral
            // colour. An empty field is never shown red, so the form does not open in an error
            // state.
            val usernameTaken = error == SetupError.UsernameTaken
            val usernameHint =
                when {
                    usernameTaken -> stringResource(R.string.setup_username_taken) to WocColors.danger
                    username.isNotEmpty() && !usernameValid ->
                        stringResource(R.string.wizard_username_rule) to WocColors.danger
                    else -> stringResource(R.string.wizard_username_rule) to WocColors.textTertiary
                }
            // isError mirrors the two red cases of the hint above.
            OutlinedTextField(
                value = username,
                onValueChange = onUsername,
                enabled = enabled,
                label = { Text(stringResource(R.string.setup_step_username_hint)) },
                singleLine = true,
                isError = usernameTaken || (username.isNotEmpty() && !usernameValid),
                supportingText = {
                    Text(
                        usernameHint.first,
                        color = usernameHint.second,
                        style = MaterialTheme.typography.labelSmall,
                    )
                },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(8.dp))
            // Both flags stay false while their field is empty. With password "abc", pwTooShort is
            // true; with password "abcdefgh" and confirm "abcdefg", pwMismatch is true.
            val pwTooShort = password.isNotEmpty() && password.length < MIN_PASSWORD_LEN
            val pwMismatch = passwordConfirm.isNotEmpty() && password != passwordConfirm
            // Only the too-short case marks this field red; a mismatch is flagged on the confirm
            // field instead.
            OutlinedTextField(
                value = password,
                onValueChange = onPassword,
                enabled = enabled,
                label = { Text(stringResource(R.string.setup_step_password_hint)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                isError = pwTooShort,
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // The confirm field carries the feedback for both password fields. Too-short is shown
            // ahead of mismatch, and otherwise the neutral password rule appears.
            OutlinedTextField(
                value = passwordConfirm,
                onValueChange = onPasswordConfirm,
                enabled = enabled,
                label = { Text(stringResource(R.string.setup_step_password_confirm_hint)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                isError = pwMismatch,
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                supportingText = {
                    when {
                        pwTooShort ->
                            Text(
                                stringResource(R.string.setup_password_too_short),
                                color = WocColors.danger,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        pwMismatch ->
                            Text(
                                stringResource(R.string.setup_password_mismatch),
                                color = WocColors.danger,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        else ->
                            Text(
                                stringResource(R.string.wizard_password_rule),
                                color = WocColors.textTertiary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(20.dp))
            // Continue depends only on canContinue, which the caller computes.
            Button(
                onClick = onContinue,
                enabled = canContinue,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(stringResource(R.string.action_continue)) }

            Spacer(Modifier.height(4.dp))
            // Switching to login is disabled while the view model reports busy.
            TextButton(onClick = onSwitchToLogin, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                Text(stringResource(R.string.login_have_account), color = WocColors.textSecondary)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────────────────────────
// Page 2 — keys: three rounds on one pad, committed keys drop into a panel
// ─────────────────────────────────────────────────────────────────────────────────────────────────

@Composable
internal fun KeysPage(
    realPin: String,
    decoyPin: String,
    destroyPin: String,
    onCommit: (KeyRole, String) -> Unit,
    onRedoAll: () -> Unit,
    busy: Boolean,
    error: SetupError?,
    onCreate: () -> Unit,
) {
    // First incomplete key drives the round; once all three are committed the ready panel shows.
    val activeRole: KeyRole? =
        when {
            // With realPin "1234" and decoyPin "", the second branch matches and Decoy is active.
            // Because the checks run in this order, keys are always filled real, then decoy, then
            // destroy.
            realPin.length < PIN_LENGTH -> KeyRole.Real
            decoyPin.length < PIN_LENGTH -> KeyRole.Decoy
            destroyPin.length < PIN_LENGTH -> KeyRole.Destroy
            else -> null
        }
    // Counts full-length keys for the progress label and chips. Since rounds fill in order, the
    // count equals the number of leading roles already set.
    val committedCount = listOf(realPin, decoyPin, destroyPin).count { it.length == PIN_LENGTH }

    // Once all three keys are set, the ready panel replaces the pad. Returning here skips the
    // round state below, so that state leaves composition and starts fresh if redo-all brings the
    // pad back.
    if (activeRole == null) {
        KeysReadyPanel(busy = busy, error = error, onCreate = onCreate, onRedoAll = onRedoAll)
        return
    }

    val role = activeRole
    val haptic = LocalHapticFeedback.current

    // Per-round state machine: create → confirm.
    var current by remember { mutableStateOf("") }
    // Holds the create-step entry while confirming; it is empty otherwise.
    var firstEntry by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    // Error text shown under the dots; it is cleared by the next digit.
    var hint by remember { mutableStateOf<String?>(null) }
    // Re-key the shake on every rejection so repeated mistakes still animate.
    var shakeNonce by remember { mutableStateOf(0) }

    // A new round starts from a clean create step.
    LaunchedEffect(role) {
        // The effect also runs on first composition, where these assignments just match the
        // initial values.
        confirming = false
        firstEntry = ""
        current = ""
        hint = null
    }

    // Horizontal offset of the dot row in pixels, at rest at zero.
    val offsetX = remember { Animatable(0f) }

    LaunchedEffect(shakeNonce) {
        // Skips the initial nonce 0 so entering the page does not shake. Each rejection bumps the
        // nonce, which restarts the effect and cancels any shake still running.
        if (shakeNonce == 0) return@LaunchedEffect
        // snapTo resets a shake that was cut off midway before the new one starts.
        offsetX.snapTo(0f)
        offsetX.animateTo(
            0f,
            keyframes {
                // Over 280 ms the row swings to -14, +14 and -14, then back to 0. The animateTo
                // target of 0f makes it end at rest.
                durationMillis = 280
                -14f at 60
                14f at 140
                -14f at 220
                0f at 280
            },
        )
    }

    // Only full-length keys count for duplicate checks, so an unset role's empty string never
    // matches an entry.
    val committed: List<String> =
        listOf(realPin, decoyPin, destroyPin).filter { it.length == PIN_LENGTH }

    // Messages are resolved here in composition because stringResource is composable and cannot be
    // called inside the keypad's click lambdas.
    val duplicateMsg = stringResource(R.string.wizard_pin_duplicate)
    val mismatchMsg = stringResource(R.string.wizard_pin_mismatch)

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.wizard_keys_title),
            color = WocColors.textPrimary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )

        Spacer(Modifier.height(10.dp))
        // The chips get the active role and the set count, so both the tint and the checks stay in
        // step with the round.
        KeyProgressRow(activeRole = role, setCount = committedCount)

        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.wizard_keys_progress, committedCount),
            color = WocColors.textTertiary,
            style = MaterialTheme.typography.labelMedium,
        )

        // The two weighted spacers, 0.5 above the header and 1 above the keypad, split spare
        // height one third to two thirds.
        Spacer(Modifier.weight(0.5f))

        // The header cross-fades when the round moves to the next role.
        AnimatedContent(
            targetState = role,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "key-header",
        ) { target ->
            KeyHeader(role = target)
        }

        Spacer(Modifier.height(14.dp))
        // While confirming, the prompt switches to the confirm text, drawn in the role's colour
        // and semibold.
        Text(
            stringResource(
                if (confirming) R.string.wizard_pin_confirm else R.string.wizard_pin_create,
            ),
            color = if (confirming) roleColor(role) else WocColors.textSecondary,
            fontWeight = if (confirming) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))

        // offset with a lambda reads the animated value at placement, so the shake moves the row
        // without recomposing it.
        Row(
            modifier = Modifier.offset { IntOffset(offsetX.value.roundToInt(), 0) },
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // One dot per PIN digit, with the first current.length dots filled in the role colour.
            // With current "12", dots 0 and 1 are filled and dots 2 and 3 show only the strong
            // border.
            repeat(PIN_LENGTH) { i ->
                val filled = i < current.length
                Box(
                    modifier =
                        Modifier
                            .size(15.dp)
                            .clip(CircleShape)
                            .background(if (filled) roleColor(role) else Color.Transparent)
                            .border(
                                1.5.dp,
                                if (filled) roleColor(role) else WocColors.borderStrong,
                                CircleShape,
                            ),
                )
            }
        }
        // A fixed 30 dp slot keeps the keypad from jumping when the hint appears or disappears.
        Box(
            modifier = Modifier.fillMaxWidth().height(30.dp),
            contentAlignment = Alignment.Center,
        ) {
            hint?.let {
                Text(
                    it,
                    color = WocColors.danger,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.weight(1f))

        // The keypad is disabled while busy, and the digit lambda checks busy again. Entries stop
        // at PIN_LENGTH digits. Every digit clears the previous hint, and the fourth digit is
        // judged at once by pinStep.
        WizardKeypad(
            enabled = !busy,
            onDigit = { d ->
                if (busy || current.length >= PIN_LENGTH) return@WizardKeypad
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                hint = null
                val next = current + d
                current = next
                if (next.length == PIN_LENGTH) {
                    // Example in the decoy round with real "1234" committed: entering "1234"
                    // yields Duplicate and "5678" yields AwaitConfirm. A confirm of "5679" then
                    // yields Mismatch, while "5678" yields Accepted.
                    when (
                        pinStep(
                            confirming = confirming,
                            firstEntry = firstEntry,
                            committed = committed,
                            entered = next,
                        )
                    ) {
                        // The first entry is kept and the dots clear for the confirm pass.
                        PinStepResult.AwaitConfirm -> {
                            firstEntry = next
                            current = ""
                            confirming = true
                            hint = null
                        }
                        // A duplicate keeps the round in the create step; only the entry is
                        // cleared.
                        PinStepResult.Duplicate -> {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            current = ""
                            hint = duplicateMsg
                            shakeNonce++
                        }
                        // A failed confirm discards both entries, so the user must choose the key
                        // again rather than just retype the confirm.
                        PinStepResult.Mismatch -> {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            current = ""
                            firstEntry = ""
                            confirming = false
                            hint = mismatchMsg
                            shakeNonce++
                        }
                        // Local state is reset before onCommit. The parent's new PIN then changes
                        // the active role, and the role effect resets the round for the next key;
                        // after the third key the ready panel takes over.
                        PinStepResult.Accepted -> {
                            current = ""
                            firstEntry = ""
                            confirming = false
                            hint = null
                            onCommit(role, next)
                        }
                    }
                }
            },
            onBackspace = {
                if (busy) return@WizardKeypad
                when {
                    // Backspace first removes digits from the current entry; only an empty entry
                    // reaches the confirm case.
                    current.isNotEmpty() -> current = current.dropLast(1)
                    confirming -> {
                        // Backspace on an empty confirm field steps back to create.
                        confirming = false
                        firstEntry = ""
                        hint = null
                    }
                }
            },
        )

        Spacer(Modifier.height(10.dp))
    }
}

/** Pure state-machine step for one completed PIN entry. */
fun pinStep(
    confirming: Boolean,
    firstEntry: String,
    committed: List<String>,
    entered: String,
): PinStepResult =
    if (!confirming) {
        // In the create step only uniqueness against the committed keys is checked. For example,
        // entered "1234" with committed ["1234"] gives Duplicate, and "5678" gives AwaitConfirm.
        if (committed.contains(entered)) PinStepResult.Duplicate else PinStepResult.AwaitConfirm
    } else {
        // In the confirm step the entry must equal firstEntry exactly. committed is not checked
        // again, since the first entry already passed the duplicate check.
        if (entered == firstEntry) PinStepResult.Accepted else PinStepResult.Mismatch
    }

/**
 * Summary shown once all three keys are set. It lists every role as done, shows a generic error if
 * the last create attempt failed that way, and offers create or redo-all. Both buttons are
 * disabled while busy, and during that time the create button shows a spinner and the sealing
 * label.
 */
@Composable
private fun KeysReadyPanel(
    busy: Boolean,
    error: SetupError?,
    onCreate: () -> Unit,
    onRedoAll: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlowBadge(
                icon = Icons.Rounded.Check,
                tint = WocColors.accent,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                stringResource(R.string.wizard_keys_ready_title),
                color = WocColors.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.wizard_keys_ready_subtitle),
                color = WocColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))

            KeyDoneRow(role = KeyRole.Real)
            Spacer(Modifier.height(10.dp))
            KeyDoneRow(role = KeyRole.Decoy)
            Spacer(Modifier.height(10.dp))
            KeyDoneRow(role = KeyRole.Destroy)

            // Only SetupError.Generic is shown here; a taken username is handled by sending the
            // wizard back to the identity page.
            if (error == SetupError.Generic) {
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.setup_error_generic),
                    modifier = Modifier.fillMaxWidth(),
                    color = WocColors.danger,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onCreate,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.wizard_sealing))
                } else {
                    Text(stringResource(R.string.wizard_create_cta))
                }
            }
            Spacer(Modifier.height(4.dp))
            TextButton(onClick = onRedoAll, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.wizard_keys_redo), color = WocColors.textSecondary)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────────────────────────
// Page 3 — done
// ─────────────────────────────────────────────────────────────────────────────────────────────────

@Composable
internal fun DonePage(
    username: String,
    onEnter: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The large badge variant marks the finished state; its pop-in animation plays once
            // when the page appears.
            GlowBadge(
                icon = Icons.Rounded.Check,
                tint = WocColors.accent,
                big = true,
            )

            Spacer(Modifier.height(22.dp))
            Text(
                stringResource(R.string.wizard_done_title),
                color = WocColors.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.wizard_done_subtitle),
                color = WocColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(28.dp))
            HandleCard(username = username)

            Spacer(Modifier.height(28.dp))

            // Enter is the only way out of the done page and calls the wizard's onCreated.
            Button(
                onClick = onEnter,
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(stringResource(R.string.wizard_enter_cta)) }
        }
    }
}

/**
 * Shows the handle as @ plus the username and copies that same text to the clipboard when the card
 * or its inner button is tapped. It then shows a copied state for COPIED_LINGER_MS before
 * reverting.
 */
@Composable
private fun HandleCard(username: String) {
    val clipboard = LocalClipboardManager.current
    val handle = "@$username"
    var copied by remember { mutableStateOf(false) }
    // A repeat tap while copied is still true writes the same value, which changes no state. The
    // effect is therefore not restarted, and the original 1600 ms timer still ends the copied
    // state.
    LaunchedEffect(copied) {
        if (copied) {
            delay(COPIED_LINGER_MS)
            copied = false
        }
    }
    val doCopy: () -> Unit = {
        clipboard.setText(AnnotatedString("@$username"))
        copied = true
    }

    // Both the whole card and the inner button call doCopy.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(WocColors.accentSubtle)
                .border(1.dp, WocColors.accentRing, RoundedCornerShape(18.dp))
                .clickable(onClick = doCopy)
                .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.wizard_handle_caption),
            color = WocColors.textTertiary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            handle,
            color = WocColors.textPrimary,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(14.dp))
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(WocColors.surface)
                    .clickable(onClick = doCopy)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (copied) WocColors.tick else WocColors.accent,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (copied) {
                    // The copied message formats the bare username, without the @, into the string
                    // resource.
                    stringResource(R.string.wizard_handle_copied, username)
                } else {
                    stringResource(R.string.wizard_handle_copy)
                },
                color = if (copied) WocColors.tick else WocColors.accent,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────────────────────────
// Keys, rows, badges, keypad
// ─────────────────────────────────────────────────────────────────────────────────────────────────

/** Accent colour per key. */
private fun roleColor(role: KeyRole): Color =
    when (role) {
        KeyRole.Real -> WocColors.accent
        KeyRole.Decoy -> WocColors.s1
        KeyRole.Destroy -> WocColors.danger
    }

/**
 * Resource id of the role's full name.
 */
private fun roleTitle(role: KeyRole): Int =
    when (role) {
        KeyRole.Real -> R.string.wizard_key_real
        KeyRole.Decoy -> R.string.wizard_key_decoy
        KeyRole.Destroy -> R.string.wizard_key_destroy
    }

/**
 * Resource id of the line shown under the name in the header and on the ready panel.
 */
private fun roleTeach(role: KeyRole): Int =
    when (role) {
        KeyRole.Real -> R.string.wizard_key_real_teach
        KeyRole.Decoy -> R.string.wizard_key_decoy_teach
        KeyRole.Destroy -> R.string.wizard_key_destroy_teach
    }

/**
 * Resource id of the short label used on the progress chips.
 */
private fun roleShortLabel(role: KeyRole): Int =
    when (role) {
        KeyRole.Real -> R.string.wizard_key_real_short
        KeyRole.Decoy -> R.string.wizard_key_decoy_short
        KeyRole.Destroy -> R.string.wizard_key_destroy_short
    }

/** The active round's header: accent plate + dot, the name, and the teach line. */
@Composable
internal fun KeyHeader(role: KeyRole) {
    // The plate uses the role colour at 16% alpha with a solid ring and a solid centre dot.
    val accent = roleColor(role)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.16f))
                    .border(1.5.dp, accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(accent))
        }
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(roleTitle(role)),
            color = WocColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(roleTeach(role)),
            color = WocColors.textTertiary,
            modifier = Modifier.padding(horizontal = 16.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** One chip per key — set ones show a check, the active one is tinted in its colour. */
@Composable
private fun KeyProgressRow(
    activeRole: KeyRole,
    setCount: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow KeyRole.entries order and the first setCount are marked done, which matches
        // the fill order only while entries lists Real, Decoy, Destroy in that order. With
        // setCount 1 and Decoy active, the first chip gets a check, the second is tinted and bold,
        // and the third is plain.
        KeyRole.entries.forEachIndexed { i, role ->
            val done = i < setCount
            val isActive = role == activeRole
            val roleColor = roleColor(role)
            val label = stringResource(roleShortLabel(role))
            Row(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (isActive) roleColor.copy(alpha = 0.16f) else WocColors.surface,
                        )
                        .border(
                            1.dp,
                            if (isActive) roleColor else WocColors.border,
                            RoundedCornerShape(20.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (done) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = roleColor,
                    )
                    Spacer(Modifier.width(5.dp))
                }
                // Text is primary for an active or done chip and tertiary for a pending one.
                Text(
                    label,
                    color = if (isActive || done) WocColors.textPrimary else WocColors.textTertiary,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** A committed key on the ready panel — accent dot, role name, teach line, check mark. */
@Composable
private fun KeyDoneRow(role: KeyRole) {
    // Each row shows its check unconditionally, since the panel is only composed when all keys are
    // set.
    val roleColor = roleColor(role)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(WocColors.surface)
                .border(1.dp, WocColors.border, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(roleColor))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(roleTitle(role)),
                color = WocColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                stringResource(roleTeach(role)),
                color = WocColors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = WocColors.tick,
        )
    }
}

@Composable
private fun WizardKeypad(
    enabled: Boolean,
    onDigit: (Char) -> Unit,
    onBackspace: () -> Unit,
) {
    // Phone-style grid. The empty label becomes a key-sized spacer so 0 stays centred under 8, and
    // the backspace symbol is routed to onBackspace and drawn dimmed.
    val keys =
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("", "0", "⌫"),
        )
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        keys.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Digit labels are single characters, so label[0] is the Char passed to onDigit.
                row.forEach { label ->
                    when (label) {
                        "" -> Spacer(Modifier.size(74.dp))
                        "⌫" ->
                            WizardKey(
                                label = label,
                                enabled = enabled,
                                onClick = onBackspace,
                                dim = true,
                            )
                        else ->
                            WizardKey(
                                label = label,
                                enabled = enabled,
                                onClick = { onDigit(label[0]) },
                            )
                    }
                }
            }
        }
    }
}

@Composable
private fun WizardKey(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    dim: Boolean = false,
) {
    // Each key owns its interaction source so it can read its own press state for tint and scale.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A press on a disabled key gives no visual feedback.
    val active = pressed && enabled
    // A pressed key eases down to 90% scale and back on release.
    val scale by animateFloatAsState(if (active) 0.9f else 1f, label = "key-scale")
    Box(
        modifier =
            Modifier
                .size(74.dp)
                .scale(scale)
                .clip(CircleShape)
                .background(if (active) WocColors.accentSubtle else WocColors.surface)
                .border(
                    1.dp,
                    if (active) WocColors.accent else WocColors.border,
                    CircleShape,
                )
                .clickable(
                    interactionSource = interaction,
                    indication = null, // custom press tint only — no ripple
                    enabled = enabled,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color =
                when {
                    active -> WocColors.accent
                    dim -> WocColors.textSecondary
                    else -> WocColors.textPrimary
                },
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

@Composable
private fun GlowBadge(
    icon: ImageVector,
    tint: Color,
    big: Boolean = false,
) {
    // Starts at 60% scale and springs to full size once when the badge enters composition. A
    // damping ratio of 0.5 makes it overshoot visibly before settling.
    val scale = remember { Animatable(0.6f) }
    LaunchedEffect(Unit) {
        scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
    }
    // The outer box is a radial glow fading from the tint at 34% alpha to transparent, and the
    // inner disc carries the ring and icon. big selects 132, 92 and 44 dp instead of 108, 76 and
    // 36 dp.
    Box(
        modifier =
            Modifier
                .size(if (big) 132.dp else 108.dp)
                .scale(scale.value)
                .background(
                    Brush.radialGradient(listOf(tint.copy(alpha = 0.34f), Color.Transparent)),
                    shape = CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .size(if (big) 92.dp else 76.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = 0.14f))
                    .border(2.dp, tint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(if (big) 44.dp else 36.dp),
                tint = tint,
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────────────────────────
// Chrome — top bar, step indicator, wordmark
// ─────────────────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun WizardTopBar(
    pageIndex: Int,
    showBack: Boolean,
    onBack: () -> Unit,
) {
    // The indicator stays centred whether or not back is shown, because the button is aligned to
    // the start inside the same box.
    Box(
        modifier = Modifier.fillMaxWidth().height(52.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (showBack) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = stringResource(R.string.action_back),
                    tint = WocColors.textSecondary,
                )
            }
        }
        StepIndicator(pageIndex = pageIndex, total = WizardPage.entries.size)
    }
}

@Composable
private fun StepIndicator(
    pageIndex: Int,
    total: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Every step up to and including pageIndex is accent, and the current one animates to a 26
        // dp pill while the others are 8 dp dots. With pageIndex 1 and total 3, dots 0 and 1 are
        // accent, dot 1 is wide and dot 2 is grey.
        repeat(total) { i ->
            val done = i <= pageIndex
            val width by animateDpAsState(if (i == pageIndex) 26.dp else 8.dp, label = "step-w")
            Box(
                modifier =
                    Modifier
                        .height(8.dp)
                        .width(width)
                        .clip(CircleShape)
                        .background(if (done) WocColors.accent else WocColors.borderStrong),
            )
        }
    }
}

@Composable
private fun Wordmark() {
    val wolfs = stringResource(R.string.wordmark_wolfs)
    val dot = stringResource(R.string.wordmark_dot)
    val of = stringResource(R.string.wordmark_of)
    val chat = stringResource(R.string.wordmark_chat)
    // Builds one line from five spans. The first and last parts use gradient brushes, the middle
    // word and both separators use one flat colour, and each separator is padded with two spaces
    // on each side.
    Text(
        text =
            buildAnnotatedString {
                withStyle(SpanStyle(brush = WocWordmark.wolfsBrush)) { append(wolfs) }
                withStyle(SpanStyle(color = WocWordmark.of)) { append("  $dot  ") }
                withStyle(SpanStyle(color = WocWordmark.of)) { append(of) }
                withStyle(SpanStyle(color = WocWordmark.of)) { append("  $dot  ") }
                withStyle(SpanStyle(brush = WocWordmark.chatBrush)) { append(chat) }
            },
        textAlign = TextAlign.Center,
        style =
            MaterialTheme.typography.headlineMedium.copy(
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp,
            ),
    )
}

/**
 * How long, in milliseconds, the copied state lasts after a tap.
 */
private const val COPIED_LINGER_MS = 1600L
/**
 * Length of every key. It sets the number of dots, when a round is judged, and which keys count as
 * set.
 */
private const val PIN_LENGTH = 4
