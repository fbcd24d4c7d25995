package app.color

import org.junit.Assert.assertEquals
import org.junit.Test

class ParametricTransferFunctionTest {

    // a=2, b=1, c=0, d=0.5, e=0.1, f=0.1, g=0.01: small numbers whose results are easy to check.
    private val p = TransferParams(2.0, 1.0, 0.0, 0.5, 0.1, 0.1, 0.01)

    @Test
    fun kind0_invertsWithoutOffsets() {
        val fn = ParametricTransferFunction(p, 0)
        assertEquals(0.5, fn.evaluate(0.25), 1e-9)   // >= e*d: sqrt(0.25)
        assertEquals(0.04, fn.evaluate(0.02), 1e-9)  // < e*d: 0.02 / d
    }

    @Test
    fun kind1_invertsWithOffsets() {
        val fn = ParametricTransferFunction(p, 1)
        assertEquals(0.5, fn.evaluate(0.35), 1e-9)   // sqrt(0.35 - f)
        assertEquals(0.04, fn.evaluate(0.03), 1e-9)  // (0.03 - g) / d
        assertEquals(0.09, fn.evaluate(0.055), 1e-9) // below e*d + g, the linear value at e: (0.055 - g) / d
    }

    @Test
    fun kind2_forwardWithoutOffsets() {
        val fn = ParametricTransferFunction(TransferParams(2.0, 1.0, 0.0, 0.5, 0.04, 0.0, 0.0), 2)
        assertEquals(0.25, fn.evaluate(0.5), 1e-9)
        assertEquals(0.01, fn.evaluate(0.02), 1e-9)
    }

    @Test
    fun otherKinds_forwardWithOffsets() {
        val fn = ParametricTransferFunction(p, 3)
        assertEquals(0.26, fn.evaluate(0.4), 1e-9)   // 0.4^2 + f
        assertEquals(0.035, fn.evaluate(0.05), 1e-9) // d*0.05 + g
    }
}
