/*
 * Checks the app's launch state with no account: the application class from the manifest, an empty
 * vault store, a secure window and the setup screen the splash routes to. A second test uses
 * reflection to compare every constant in AppResources' nested classes with the aapt-generated R
 * class of the same name.
 */
package com.ralsavan.app

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.ralsavan.app.di.ServiceLocator
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts from its manifest; with no vault the splash routes to the setup wizard. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppRule()
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test fun startsSecureAndRoutesToSetup() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is WocApp)
        assertFalse(ServiceLocator.store.hasVault())
        val flags = compose.activity.window.attributes.flags
        // Kotlin's infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Polls for up to 10 s, with idleMain between checks, before the screen's elements are
        // asserted.
        compose.waitUntil(10_000) { idleMain(100); compose.onAllNodesWithTextCount("Create your identity") > 0 }
        compose.onNodeWithText("Create your identity").assertExists()
        compose.onNodeWithContentDescription("Wolf logo").assertExists()
        compose.onNodeWithText("Username").assertExists()
        compose.onNodeWithText("Password").assertExists()
        compose.onNodeWithText("Continue").assertExists()
    }

    /** aapt gives every resource exactly the id AppResources holds (res/values/public.xml). */
    @Test fun resourceIdsMatchAppResources() {
        for (type in AppResources::class.java.declaredClasses) {
            // Each nested type, such as string, is looked up as R$string.
            val r = Class.forName("com.ralsavan.app.R$" + type.simpleName)
            // The fields are static, hence getInt(null). The message names the type and field
            // whose ids differ.
            for (f in type.declaredFields) assertEquals("${type.simpleName}.${f.name}", f.getInt(null), r.getField(f.name).getInt(null))
        }
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Resolving one constant through the context confirms that the id points at the real
        // resource.
        assertEquals("Back", ctx.getString(AppResources.string.action_back))
    }
}
