/*
 * Collects a four-digit PIN in local state, shows it as filled dots, and passes a complete PIN to
 * the view model's submit along with two navigation callbacks, one to the home route and one to
 * the login route. The view model's wrongNonce and busy values drive the feedback. A change of the
 * nonce clears the entry and plays a horizontal shake, and busy disables the keypad and covers the
 * screen with a spinner. After an unlock, activateSession publishes the session and starts sync
 * and backup work. On self-destruct, destructAccount clears local state. Both start their cloud
 * calls on a shared detached scope so the calls outlive the screen.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ralsavan.app.R
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.Backup
import com.ralsavan.app.session.Credentials
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.ui.nav.Routes
import com.ralsavan.app.ui.theme.WocColors
import com.ralsavan.app.ui.theme.WocWordmark
import com.ralsavan.app.vault.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// PIN unlock screen: a four-digit PIN keypad with a shake on each wrong attempt.

internal const val MAX_WRONG_PIN_ATTEMPTS = 3
/**
 * Sets three things at once: the number of dots drawn, the cap on typed digits, and the length
 * that triggers submission.
 */
private const val PIN_LENGTH = 4

@Composable
fun PinUnlockScreen(
    navController: NavController,
    viewModel: PinUnlockViewModel = viewModel(),
) {
    // Holds only the digits typed so far. The wrong-PIN effect resets it to empty, which also
    // empties the dots.
    var pin by remember { mutableStateOf("") }
    // Horizontal offset of the dot row, in pixels. The Row reads it inside an offset lambda, so
    // the shake moves the row without changing its layout.
    val shake = remember { Animatable(0f) }

    // Both navigations pop the back stack up to and including the splash route, and
    // launchSingleTop stops a second copy of the destination from being pushed if it is already on
    // top.
    val toChatList = {
        navController.navigate(Routes.HOME) {
            popUpTo(Routes.SPLASH) { inclusive = true }
            launchSingleTop = true
        }
    }
    val toLogin = {
        navController.navigate(Routes.LOGIN) {
            popUpTo(Routes.SPLASH) { inclusive = true }
            launchSingleTop = true
        }
    }

    // Auto-submit as soon as a fourth digit lands.
    LaunchedEffect(pin) {
        // The effect restarts on every change to pin but submits only at full length. Typing the
        // fourth digit turns "123" into "1234" and submits; clearing to "" restarts the effect and
        // does nothing.
        if (pin.length == PIN_LENGTH) {
            viewModel.submit(pin, toChatList, toLogin)
        }
    }

    // Wrong-PIN shake. Keyed on wrongNonce so even two consecutive wrong attempts
    // each fire (a boolean flag would be "already true" the second time and skip).
    LaunchedEffect(viewModel.wrongNonce) {
        // A nonce of 0 means no wrong attempt has happened yet, so the first composition neither
        // clears the entry nor shakes.
        if (viewModel.wrongNonce == 0) return@LaunchedEffect
        pin = ""
        // A new nonce cancels any shake still running, which can leave the Animatable off centre.
        // Snapping to 0 first makes each shake start from rest.
        shake.snapTo(0f)
        shake.animateTo(
            targetValue = 0f,
            animationSpec = keyframes {
                // Over 420 ms the row swings every 60 ms with shrinking amplitude: 14, -12, 10,
                // -8, 5, -3 pixels, then 0. Because the target is 0, it always ends centred.
                durationMillis = 420
                0f at 0
                14f at 60
                -12f at 120
                10f at 180
                -8f at 240
                5f at 300
                -3f at 360
                0f at 420
            },
        )
    }

    // Read once per composition and shared by the keypad buttons and the digit and backspace
    // handlers, so input stops while the view model reports busy.
    val enabled = !viewModel.busy

    Box(
        modifier = Modifier.fillMaxSize().background(WocColors.bg),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The three weighted spacers (1, 1.2 and 0.4) split the leftover height. With 100 px
            // spare, about 38 px go above the logo, 46 px between the dots and the keypad, and 15
            // px below the keypad.
            Spacer(Modifier.weight(1f))

            // Logo mark + wordmark.
            Image(
                painter = painterResource(R.drawable.wolf_logo),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
            )

            Spacer(Modifier.height(16.dp))

            Wordmark()

            Spacer(Modifier.height(30.dp))

            Text(
                "Enter your PIN",
                color = WocColors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Enter your 4-digit PIN to continue.",
                color = WocColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(28.dp))

            // PIN entry — four circles.
            Row(
                modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) },
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A dot is filled when its index is below the PIN length. With pin "12", dots 0
                // and 1 are filled and dots 2 and 3 show only their border.
                repeat(PIN_LENGTH) { i ->
                    val filled = i < pin.length
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(if (filled) WocColors.accent else Color.Transparent)
                            .border(
                                1.5.dp,
                                if (filled) WocColors.accent else WocColors.borderStrong,
                                CircleShape,
                            ),
                    )
                }
            }

            // The keypad callbacks below check enabled and the length again, so a tap past four
            // digits, or a backspace on an empty entry, leaves pin unchanged.
            Spacer(Modifier.weight(1.2f))

            // Keypad
            Keypad(
                enabled = enabled,
                onDigit = { d ->
                    if (enabled && pin.length < PIN_LENGTH) pin += d
                },
                onBackspace = {
                    if (enabled && pin.isNotEmpty()) pin = pin.dropLast(1)
                },
            )

            Spacer(Modifier.weight(0.4f))
        }

        // Drawn after the Column in the same Box, so it sits on top. Its opaque background hides
        // the dots and the keypad while busy.
        if (viewModel.busy) {
            UnlockingOverlay()
        }
    }
}

/**
 * Builds a 4×3 grid from label strings. The empty label becomes a 72 dp spacer so that 0 stays
 * under 8. The erase glyph is wired to onBackspace and drawn dimmed. Every other label sends its
 * first character to onDigit.
 */
@Composable
private fun Keypad(
    enabled: Boolean,
    onDigit: (Char) -> Unit,
    onBackspace: () -> Unit,
) {
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("", "0", "\u232B"),
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                row.forEach { key ->
                    if (key == "") {
                        Spacer(Modifier.size(72.dp))
                    } else if (key == "\u232B") {
                        KeyButton(
                            label = key,
                            enabled = enabled,
                            onClick = onBackspace,
                            dim = true,
                        )
                    } else {
                        KeyButton(
                            label = key,
                            enabled = enabled,
                            onClick = { onDigit(key[0]) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A 72 dp circular key. When enabled is false, clickable ignores taps but the key is still drawn.
 * The dim flag only switches the label to the secondary text colour.
 */
@Composable
private fun KeyButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    dim: Boolean = false,
) {
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(WocColors.surface)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (dim) WocColors.textSecondary else WocColors.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

@Composable
private fun UnlockingOverlay() {
    Box(
        modifier = Modifier.fillMaxSize().background(WocColors.bg),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = WocColors.accent, strokeWidth = 3.dp)
    }
}

/**
 * Renders the name in three Text pieces that share size, weight and letter spacing. The two outer
 * pieces are filled with brushes and the middle one with a solid colour.
 */
@Composable
private fun Wordmark() {
    val fontSize = 20.sp
    val letterSpacing = 3.sp
    val weight = FontWeight.ExtraBold
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "WOLFS",
            style = TextStyle(
                brush = WocWordmark.wolfsBrush,
                fontSize = fontSize,
                fontWeight = weight,
                letterSpacing = letterSpacing,
            ),
        )
        Text(
            "\u00B7OF\u00B7",
            style = TextStyle(
                color = WocWordmark.of,
                fontSize = fontSize,
                fontWeight = weight,
                letterSpacing = letterSpacing,
            ),
        )
        Text(
            "CHAT",
            style = TextStyle(
                brush = WocWordmark.chatBrush,
                fontSize = fontSize,
                fontWeight = weight,
                letterSpacing = letterSpacing,
            ),
        )
    }
}

//  Session activation

/**
 * The post-unlock bring-up once a vault is open and credentials are in hand: publish the
 * session, notify the connection, sweep any expired timed messages, and then, depending on
 * the backup's network action, kick off a backup of the just-unlocked vault or a wipe of
 * the cloud backup.
 *
 * Every step is individually best-effort so one failure can't abort the rest.
 */
suspend fun activateSession(session: Session, creds: Credentials) {
    // This runs first and, unlike the later steps, is not wrapped in runCatching. If it throws,
    // the exception reaches the caller and none of the following steps run.
    SessionHolder.setSession(session)
    runCatching { ServiceLocator.connection.onActivated(session) }
    runCatching {
        // The expiry sweep runs on the Default dispatcher with the current wall-clock time, and
        // activateSession suspends until it finishes, unlike the backup work below.
        withContext(Dispatchers.Default) {
            ServiceLocator.sync.sweepExpired(session, System.currentTimeMillis())
        }
    }
    val backup = ServiceLocator.backup
    // openNetworkAction picks the follow-up. Sync backs up the session and Destroy wipes the cloud
    // copy, both launched on PostUnlockScope so this function returns without waiting; any other
    // value does nothing.
    when (backup.openNetworkAction(session)) {
        Backup.NetworkAction.Sync    -> PostUnlockScope.launch { runCatching { backup.backupCurrent(session) } }
        Backup.NetworkAction.Destroy -> {
            // The username and password are read before launch, so the wipe uses the values as
            // they stand when activateSession runs.
            val username = creds.username
            val password = creds.password
            PostUnlockScope.launch {
                runCatching { backup.wipeCloudBackup(username, password) }
            }
        }
        else -> Unit
    }
}

/** Self-destruct: wipe the local vault, stored credentials and session, shut the
 *  connection down, then wipe the cloud backup in a detached scope so it outlives the
 *  screen that triggered this. */
fun destructAccount(creds: Credentials) {
    // The resets run in order, and each is wrapped separately so that one failure does not skip
    // the rest. Clearing the held credentials and locking the session are not wrapped.
    runCatching { ServiceLocator.attemptGuard.reset() }
    runCatching { ServiceLocator.store.clearVault() }
    runCatching { ServiceLocator.credStore.clear() }
    SessionHolder.creds = null
    SessionHolder.lock()
    runCatching { ServiceLocator.connection.shutdown() }
    // The wipe uses the creds parameter, because SessionHolder.creds has already been set to null
    // above. Running on PostUnlockScope lets it continue after the triggering screen is gone.
    PostUnlockScope.launch {
        runCatching { ServiceLocator.backup.wipeCloudBackup(creds.username, creds.password) }
    }
}

/** A detached scope for post-unlock work that must outlive the screen -- cloud backups
 *  and cloud wipes run here rather than on a composable's own scope. */
private val PostUnlockScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
