/*
 * Holds the navigation route strings, one constant per screen.
 */
package com.ralsavan.app.ui.nav

/** Navigation route constants. */
object Routes {
    const val SPLASH = "splash"
    const val SETUP = "setup"
    const val LOGIN = "login"
    const val HOME = "home"
    const val THREAD = "thread/{convId}"
    const val NEW_CHAT = "newchat"
    const val UNLOCK = "unlock"

    const val ARG_CONV_ID = "convId"
    /**
     * Fills THREAD's {convId} placeholder, e.g. thread("42") gives "thread/42".
     */
    fun thread(convId: String): String = "thread/$convId"
}
