package com.ralsavan.app.ui.nav

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.media.MediaHygiene
import com.ralsavan.app.session.Credentials
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.ui.call.CallOverlay
import com.ralsavan.app.ui.screens.HomeScreen
import com.ralsavan.app.ui.screens.LoginScreen
import com.ralsavan.app.ui.screens.NewChatScreen
import com.ralsavan.app.ui.screens.PinUnlockScreen
import com.ralsavan.app.ui.screens.SetupWizard
import com.ralsavan.app.ui.screens.ThreadScreen
import com.ralsavan.app.ui.screens.activateSession
import com.ralsavan.app.vault.UnlockResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Duration of all navigation transitions.
private const val NAV_ANIM_MS = 150

// The app's routing graph: splash decides between setup, login, PIN unlock and home;
// the authenticated screens are home, threads and new chat.
@Composable
fun WocNav() {
    val nav = rememberNavController()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The application context is used because the observer can fire outside composition.
    val context = LocalContext.current.applicationContext  // captured once; pass to non-composable lambda
    // Read nav through State so the lifecycle observer always sees the current NavHostController.
    val currentNav = rememberUpdatedState(nav)

    // On ON_STOP:
    // (1) Lock the session.
    // (2) Start the media sweep in the background.
    // (3) If an authenticated screen (home / thread / newchat) is showing, go back to splash,
    //     which runs the unlock decision again.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                SessionHolder.lock()
                MediaHygiene.sweepAsync(context)
                val route = currentNav.value.currentDestination?.route
                // These routes must match the composable routes exactly; the thread check uses
                // the pattern "thread/{convId}", not a filled-in route such as thread/abc.
                if (route == Routes.HOME || route == Routes.THREAD || route == Routes.NEW_CHAT) {
                    currentNav.value.navigate(Routes.SPLASH) {
                        // Pop home and everything above it, so splash replaces the authenticated stack.
                        popUpTo(Routes.HOME) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // The observer is removed when the lifecycle owner changes or WocNav leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    Box(Modifier.fillMaxSize()) {
        NavHost(
            navController = nav,
            startDestination = Routes.SPLASH,
            // Horizontal slide combined with a fade; NAV_ANIM_MS is the duration for all directions.
            enterTransition  = { slideInHorizontally(tween(NAV_ANIM_MS)) { it / 8 } + fadeIn(tween(NAV_ANIM_MS)) },
            exitTransition   = { slideOutHorizontally(tween(NAV_ANIM_MS)) { -it / 12 } + fadeOut(tween(NAV_ANIM_MS)) },
            popEnterTransition  = { slideInHorizontally(tween(NAV_ANIM_MS)) { -it / 8 } + fadeIn(tween(NAV_ANIM_MS)) },
            popExitTransition   = { slideOutHorizontally(tween(NAV_ANIM_MS)) { it / 8 } + fadeOut(tween(NAV_ANIM_MS)) },
        ) {
            // Splash — picks the start route; it is popped only when going straight to home.
            composable(Routes.SPLASH) {
                SplashRouter { target ->
                    nav.navigate(target) {
                        launchSingleTop = true
                        // For setup, login and unlock, splash stays below, so their
                        // popUpTo("splash") calls have a target.
                        popUpTo(Routes.SPLASH) { inclusive = target == Routes.HOME }
                    }
                }
            }

            // Pre-auth.
            composable(Routes.SETUP) {
                SetupWizard(
                    onCreated = { nav.toUnlockFromPreAuth() },
                    onSwitchToLogin = { nav.navigate(Routes.LOGIN) { launchSingleTop = true } },
                )
            }
            composable(Routes.LOGIN) {
                LoginScreen(
                    onLoggedIn = { nav.toUnlockFromPreAuth() },
                    onCreateAccount = {
                        nav.navigate(Routes.SETUP) {
                            launchSingleTop = true
                            // Login is popped and splash is kept, so setup sits right above
                            // splash.
                            popUpTo(Routes.SPLASH) { inclusive = false }
                        }
                    },
                )
            }
            // PIN unlock.
            composable(Routes.UNLOCK) { PinUnlockScreen(nav) }
            // Authed graph.
            composable(Routes.HOME) { HomeScreen(nav) }
            composable(
                route = Routes.THREAD,
                arguments = listOf(navArgument(Routes.ARG_CONV_ID) { type = NavType.StringType }),
            ) { backStackEntry ->
                ThreadScreen(
                    convId = backStackEntry.arguments?.getString(Routes.ARG_CONV_ID).orEmpty(),
                    onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.NEW_CHAT) {
                NewChatScreen(
                    onOpenThread = { cid -> nav.navigate(Routes.thread(cid)) { launchSingleTop = true; popUpTo(Routes.NEW_CHAT) { inclusive = true } } },
                    onBack = { nav.popBackStack() },
                )
            }
        }
        // Call overlay drawn above the nav host.
        CallOverlay()
    }
}

@Composable
private fun SplashRouter(onDecided: (route: String) -> Unit) {
    // Set once the start route has been chosen, so the decision runs only once.
    var decided by remember { mutableStateOf(false) }
    // The effect is keyed on Unit, so it reads the callback through State to call the latest
    // lambda.
    val decide by rememberUpdatedState(onDecided)
    LaunchedEffect(Unit) {
        if (decided) return@LaunchedEffect
        // The vault check and credential reads run off the main thread while the spinner shows.
        val next = withContext(Dispatchers.IO) {
            // No vault yet → first-run setup wizard.
            if (!ServiceLocator.store.hasVault()) return@withContext Routes.SETUP
            // No stored credentials → login.
            val creds = ServiceLocator.credStore.load() ?: return@withContext Routes.LOGIN
            // Credentials go into the session before the unlock attempt, so they are set even when
            // the result is "unlock".
            SessionHolder.creds = creds
            resolveAutoUnlock(creds)
        }
        // The flag is set before navigating, so a later run of this effect returns early.
        decided = true
        decide(next)
    }
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

// Tries to unlock the vault with the stored PIN. Returns the next route:
// "home" when the vault opens, otherwise "unlock" (the PIN keypad).
private suspend fun resolveAutoUnlock(creds: Credentials): String {
    val credStore = ServiceLocator.credStore
    // Auto-unlock only applies in no-PIN mode.
    if (!credStore.isNoPin) {
        // In PIN mode the user always enters the PIN on the keypad.
        return Routes.UNLOCK
    }
    // No-PIN mode with no stored PIN still ends at the keypad.
    val pin = credStore.loadPin() ?: return Routes.UNLOCK
    // Any throwable from unlock is treated as a wrong PIN, so the splash falls back to the keypad
    // instead of failing.
    return when (val r = try {
        ServiceLocator.vault.unlock(creds.username, creds.password, pin)
    } catch (e: Throwable) {
        UnlockResult.Wrong
    }) {
        is UnlockResult.Open -> {
            // The PIN is held in the session only after the vault has opened with it.
            SessionHolder.pin = pin
            activateSession(r.session, creds)
            Routes.HOME
        }
        UnlockResult.Wrong -> Routes.UNLOCK
    }
}

// After setup or login, the next step is the PIN unlock screen; splash stays on the back stack.
private fun NavHostController.toUnlockFromPreAuth() {
    navigate(Routes.UNLOCK) {
        launchSingleTop = true
        // Non-inclusive pop removes setup or login and keeps splash directly under unlock.
        popUpTo(Routes.SPLASH) { inclusive = false }
    }
}
