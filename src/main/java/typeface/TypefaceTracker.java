package typeface;

import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Tracks the typeface a text should be drawn with and brings its paint up to date on refresh,
 * so a font that arrives late is only applied when it differs from the current one.
 */
public class TypefaceTracker {

    private final TextPaint paint;
    private Typeface typeface;
    private boolean dirty = false;

    /**
     * @param paint The paint the tracked text is drawn with
     */
    public TypefaceTracker(TextPaint paint) {
        this.paint = paint;
        this.typeface = paint.getTypeface();
    }

    /**
     * Records {@code next} as the typeface to use.
     *
     * @return true if it differs from the tracked one (the caller should then refresh)
     */
    public boolean updateTypeface(Typeface next) {
        if (typeface == next) {
            return false;
        }
        typeface = next;
        dirty = true;
        return true;
    }

    /**
     * Applies the tracked typeface to the paint when it changed since the last refresh, or always
     * when {@code force} is true.
     */
    public void refresh(boolean force) {
        if (force || dirty) {
            paint.setTypeface(typeface);
            dirty = false;
        }
    }
}
