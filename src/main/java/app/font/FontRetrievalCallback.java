package app.font;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Callback for updating a target which requested a font to be loaded.
 */
public final class FontRetrievalCallback extends ResourcesCompat.FontCallback {
public final TypefaceTarget target;
public final TextAppearanceFontCallback callback;

/**
 * @param target The target that is requesting the retrieval operation
 * @param callback The caller-provided callback which should also be notified of the retrieval result
 */
public FontRetrievalCallback(TypefaceTarget target, TextAppearanceFontCallback callback) {
    this.target = target;
    this.callback = callback;
}

/**
 * Marks the target as resolved and forwards the failure to the callback.
 *
 * @param resultCode Result code for the retrieval operation
 */
@Override
public void onFontRetrievalFailed(int resultCode) {
    // resolved is set before the callback runs, so on failure the callback already sees the target
    // as settled.
    target.resolved = true;
    callback.onFontRetrievalFailed(resultCode);
}

/**
 * Stores the retrieved font, in the target's style, on the target and forwards it to the callback.
 *
 * @param typeface The typeface resulting from the retrieval operation
 * @see #target
 */
@Override
public void onFontRetrieved(Typeface typeface) {
    // The retrieved typeface is restyled with textStyle and stored first. The callback therefore
    // receives the styled font, with the flag false marking the delivery as not synchronous.
    target.font = Typeface.create(typeface, target.textStyle);
    target.resolved = true;
    callback.onFontRetrieved(target.font,false);
}
}
