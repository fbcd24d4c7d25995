/*
 * Checks that AttemptGuard keeps its count of wrong keys in a row in its file: each bump returns
 * the running count, a new instance on that file carries on from it, and reset starts the count
 * again at 1.
 */
package com.ralsavan.app.session

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class AttemptGuardTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun countsWrongKeysInARowAcrossRestarts() {
        val file = File(tmp.root, "woc.pa")
        val guard = AttemptGuard(file)
        assertEquals(1, guard.bump())
        assertEquals(2, guard.bump())
        // A restarted app reads the count back.
        assertEquals(3, AttemptGuard(file).bump())
        guard.reset()
        assertEquals(1, AttemptGuard(file).bump())
    }
}
