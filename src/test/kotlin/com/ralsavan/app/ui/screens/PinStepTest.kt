package com.ralsavan.app.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Test

/** The wizard's key rounds: a key already given to another role is refused before its confirmation. */
class PinStepTest {
    @Test fun createRefusesAUsedKeyAndConfirmMustRepeatTheFirstEntry() {
        val committed = listOf("1111")
        assertEquals(PinStepResult.Duplicate, pinStep(false, "", committed, "1111"))
        assertEquals(PinStepResult.AwaitConfirm, pinStep(false, "", committed, "2222"))
        assertEquals(PinStepResult.Accepted, pinStep(true, "2222", committed, "2222"))
        assertEquals(PinStepResult.Mismatch, pinStep(true, "2222", committed, "2223"))
    }
}
