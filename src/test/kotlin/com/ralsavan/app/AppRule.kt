package com.ralsavan.app

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.SessionHolder
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import relay.Relay
import java.time.Duration

/**
 * Starts the stand-in relay on a free loopback port, points the app at it (the `woc.relay`
 * setting) and builds ServiceLocator afresh for this test's Application: Robolectric keeps
 * objects between tests, so WocApp's own init would otherwise hold an earlier test's files.
 * Goes outside the compose rule, so the activity starts on the fresh services.
 */
class AppRule : TestRule {
    val relay = Relay()
    lateinit var base: String

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            this@AppRule.base = relay.start()
            System.setProperty(ServiceLocator.RELAY_PROPERTY, this@AppRule.base)
            ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(ServiceLocator, false)
            ServiceLocator.init(ApplicationProvider.getApplicationContext())
            try {
                base.evaluate()
            } finally {
                runCatching { ServiceLocator.connection.shutdown() }
                SessionHolder.lock()
                relay.shutdown()
            }
        }
    }
}

/** Runs the main looper's clock forward (the unlock screen's minimum delay, navigation). */
fun idleMain(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Polls [cond] until it holds (background socket and IO work), idling the main looper between tries. */
fun eventually(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        idleMain(50)
        Thread.sleep(50)
    }
}

/** How many nodes show [text] now (for waitUntil). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

/**
 * Creates an account the way the setup wizard's last step does (SetupViewModel: register with the
 * relay, seal the three slots, store the sign-in), without driving the wizard's pages.
 */
fun createAccount(user: String, password: String, real: String = "1111", decoy: String = "2222", destroy: String = "3333") {
    val vm = com.ralsavan.app.ui.screens.SetupViewModel()
    vm.create(user, password, real, decoy, destroy)
    eventually(60_000) { vm.created || vm.error != null }
    check(vm.created) { "setup failed: ${vm.error}" }
}

/** Waits until some node shows [text], moving the main looper on. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitText(text: String) =
    waitUntil(20_000) { idleMain(100); onAllNodesWithTextCount(text) > 0 }

/** Types [key] on the PIN keypad; a key that opens nothing leaves the keypad enabled again. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.enterKey(key: String, opens: Boolean = true) {
    waitText("Enter your PIN")
    key.forEach { onNode(androidx.compose.ui.test.hasText(it.toString())).performClick() }
    waitForIdle()
    if (!opens) waitUntil(20_000) {
        idleMain(100)
        runCatching { onNode(androidx.compose.ui.test.hasText("1")).assertIsEnabled() }.isSuccess
    }
}
