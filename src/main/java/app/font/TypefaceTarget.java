package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Text that requested a font: keeps the style it wants, the font once retrieved, and whether the
 * request has settled, and applies a font to the paint it draws with.
 */
public class TypefaceTarget {

    /** The requested style ({@link Typeface#NORMAL}, BOLD, ITALIC or BOLD_ITALIC). */
    public final int textStyle;
    /** The retrieved font, in {@link #textStyle}; null until one arrives. */
    public Typeface font;
    /** True once the request has ended, with a font or with a failure. */
    public boolean resolved = false;

    /**
     * @param textStyle The style the text wants its font in
     */
    public TypefaceTarget(int textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * Puts {@code typeface} on {@code paint}, faking the parts of {@link #textStyle} the typeface
     * itself lacks: bold by fake-bold text, italic by a skew.
     *
     * @param context The context the paint is used in
     * @param paint The paint that will draw the text
     * @param typeface The font to draw with
     */
    public void applyFont(Context context, TextPaint paint, Typeface typeface) {
        paint.setTypeface(typeface);
        int missing = textStyle & ~typeface.getStyle();
        paint.setFakeBoldText((missing & Typeface.BOLD) != 0);
        paint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0f);
    }
}
