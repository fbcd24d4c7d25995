package app.drawable

import android.app.Application
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // a plain library test: no need to start WocApp
class BaseDrawableTest {

    /** A drawable wrapping another: as its child's callback it passes the child's requests up. */
    private class Frame(val child: Drawable) : BaseDrawable() {
        init { child.callback = this }
        override fun draw(canvas: Canvas) = child.draw(canvas)
        override fun setAlpha(alpha: Int) { child.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { child.colorFilter = colorFilter }
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun getOpacity(): Int = child.opacity
        override fun invalidateDrawable(who: Drawable) = invalidateSelf()
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)
        override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
    }

    private class Host : Drawable.Callback {
        val invalidated = mutableListOf<Drawable>()
        val scheduled = mutableListOf<Long>()
        override fun invalidateDrawable(who: Drawable) { invalidated += who }
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) { scheduled += `when` }
        override fun unscheduleDrawable(who: Drawable, what: Runnable) { scheduled.clear() }
    }

    @Test
    fun childRequestsReachTheHostThroughTheFrame() {
        val child = ColorDrawable(Color.RED)
        val frame = Frame(child)
        val host = Host()
        frame.callback = host

        child.invalidateSelf()
        assertEquals(listOf<Drawable>(frame), host.invalidated)

        val tick = Runnable {}
        child.scheduleSelf(tick, 42L)
        assertEquals(listOf(42L), host.scheduled)
        child.unscheduleSelf(tick)
        assertTrue(host.scheduled.isEmpty())

        frame.alpha = 128
        assertEquals(128, child.alpha)
        assertSame(host, frame.callback)
    }
}
