/*
 * Tests WhitePoint.toXyz against hand-checked values with Y scaled to one.
 */
package app.color

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class WhitePointTest {

    @Test
    fun toXyz_scalesYToOne() {
        // Expected: x/y = 0.3/0.5 = 0.6 and (1 - x - y)/y = 0.2/0.5 = 0.4.
        assertArrayEquals(floatArrayOf(0.6f, 1f, 0.4f), WhitePoint(0.3f, 0.5f).toXyz(), 1e-6f)
        // D65
        assertArrayEquals(floatArrayOf(0.9505f, 1f, 1.0891f), WhitePoint(0.3127f, 0.3290f).toXyz(), 1e-4f)
    }
}
