/*
 * Runs three font callbacks under Robolectric and checks what each does with a retrieved or a
 * failed font. FontRetrievalCallback stores a styled font on a TypefaceTarget and then forwards it
 * to the caller's callback. PaintingFontCallback sets the font on a TextPaint and forwards it.
 * CancellableFontCallback pushes typefaces into a TypefaceTracker held in a TextHolder until it is
 * cancelled. A Recorder captures what is forwarded, in order.
 */
package app.font

import android.app.Application
import android.graphics.Typeface
import android.text.TextPaint
import com.google.android.material.resources.TextAppearanceFontCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import shared.TextHolder
import typeface.TypefaceTracker

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // a plain library test: no need to start WocApp
class FontCallbacksTest {

    /** Records what reaches the caller's callback. */
    private class Recorder : TextAppearanceFontCallback() {
        /**
         * Failures are stored as the reason Int and successes as a (typeface, synchronous) pair,
         * so one list keeps both kinds in arrival order.
         */
        val events = mutableListOf<Any>()
        override fun onFontRetrievalFailed(reason: Int) { events += reason }
        override fun onFontRetrieved(result: Typeface, synchronous: Boolean) { events += result to synchronous }
    }

    @Test
    fun retrieval_storesStyledFontOnTarget_thenNotifies() {
        val target = TypefaceTarget(Typeface.BOLD)
        val rec = Recorder()
        val cb = FontRetrievalCallback(target, rec)

        cb.onFontRetrieved(Typeface.DEFAULT)
        assertTrue(target.resolved)
        assertEquals(Typeface.BOLD, target.font.style)
        // The one-argument onFontRetrieved forwards with synchronous false. It passes the styled
        // font from the target, not the DEFAULT it was given.
        assertEquals(listOf<Any>(target.font to false), rec.events)

        cb.onFontRetrievalFailed(3)
        assertEquals(3, rec.events.last())
    }

    @Test
    fun painting_appliesFontToPaint_thenForwards() {
        val target = TypefaceTarget(Typeface.ITALIC)
        val paint = TextPaint()
        val rec = Recorder()
        val cb = PaintingFontCallback(target, RuntimeEnvironment.getApplication(), paint, rec)

        cb.onFontRetrieved(Typeface.DEFAULT, true)
        assertSame(Typeface.DEFAULT, paint.typeface)
        assertEquals(-0.25f, paint.textSkewX, 0f) // italic missing from the font: faked by skew
        assertEquals(listOf<Any>(Typeface.DEFAULT to true), rec.events)

        cb.onFontRetrievalFailed(2)
        // A failure leaves the paint's typeface unchanged and only forwards the reason.
        assertSame(Typeface.DEFAULT, paint.typeface)
        assertEquals(2, rec.events.last())
    }

    @Test
    fun cancellable_updatesTrackerUntilCancelled() {
        val serif = Typeface.create("serif", Typeface.NORMAL)
        val mono = Typeface.create("monospace", Typeface.NORMAL)
        val paint = TextPaint()
        // mono is the fallback typeface; the tracker starts from the new paint's own typeface.
        val cb = CancellableFontCallback(TextHolder(TypefaceTracker(paint)), mono)

        cb.onFontRetrieved(serif, false)
        assertSame(serif, paint.typeface)

        cb.onFontRetrievalFailed(1) // falls back to the typeface given at construction
        assertSame(mono, paint.typeface)

        // Once cancelled, a retrieved font must not reach the paint, so mono stays.
        cb.cancelled = true
        cb.onFontRetrieved(Typeface.create("sans-serif", Typeface.NORMAL), false)
        assertSame(mono, paint.typeface)
    }
}
