package app.font;

import shared.TextHolder;

import android.graphics.Typeface;

import com.google.android.material.resources.TextAppearanceFontCallback;
import typeface.TypefaceTracker;

/**
 * Font callback which, until cancelled, hands a typeface to the target's tracker and refreshes
 * the tracker when the typeface changed.
 *
 * @see TypefaceTracker
 */
public final class CancellableFontCallback extends TextAppearanceFontCallback {
/**
 * Once this is true, neither callback touches the tracker.
 */
public boolean cancelled = false;
public final Typeface typeface;
public final TextHolder target;

public CancellableFontCallback(TextHolder target, Typeface typeface) {
    this.typeface = typeface;
    this.target = target;
}

// On failure, fall back to the typeface given at construction.
@Override
public void onFontRetrievalFailed(int reason) {
    if (!cancelled) {
        // The cast throws ClassCastException if the target's tracker is not a TypefaceTracker. The
        // refresh runs only when updateTypeface returns true.
        TypefaceTracker tracker = (TypefaceTracker) target.tracker;
        if (tracker.updateTypeface(typeface)) tracker.refresh(false);
    }
}

@Override
public void onFontRetrieved(Typeface result, boolean synchronous) {
    if (!cancelled) {
        TypefaceTracker tracker = (TypefaceTracker) target.tracker;
        if (tracker.updateTypeface(result)) tracker.refresh(false);
    }
}
}
