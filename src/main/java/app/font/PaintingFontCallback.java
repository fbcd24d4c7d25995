package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Callback for a target requesting a font, which applies the font to a paint before forwarding the result.
 */
public final class PaintingFontCallback extends TextAppearanceFontCallback {
public final TypefaceTarget target;
public final Context context;
public final TextAppearanceFontCallback callback;
public final TextPaint paint;

/**
 * @param target The target that is requesting the font
 * @param context The context the paint is used in
 * @param paint The paint that will subsequently paint text with the requested font
 * @param callback The caller-provided callback which should receive any result from the target
 */
public PaintingFontCallback(TypefaceTarget target, Context context, TextPaint paint, TextAppearanceFontCallback callback) {
    this.target = target;
    this.context = context;
    this.paint = paint;
    this.callback = callback;
}

@Override
public void onFontRetrievalFailed(int reason) {
    // Failures pass straight through and leave the paint unchanged.
    callback.onFontRetrievalFailed(reason);
}

@Override
public void onFontRetrieved(Typeface result, boolean synchronous) {
    // The font goes onto the paint before the caller is notified, so the caller can draw with that
    // paint at once. The synchronous flag is forwarded exactly as received.
    target.applyFont(context, paint, result);
    callback.onFontRetrieved(result, synchronous);
}
}
