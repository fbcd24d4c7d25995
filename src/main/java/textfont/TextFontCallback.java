package textfont;

import android.graphics.Typeface;

/**
 * Receives the outcome of a font request made for text: either the typeface or the reason it
 * could not be had.
 */
public abstract class TextFontCallback {

    /**
     * @param reason Why the font could not be retrieved
     */
    public abstract void onFontFailed(int reason);

    /**
     * @param result The retrieved typeface
     * @param synchronous Whether the font was delivered during the request itself
     */
    public abstract void onFontRetrieved(Typeface result, boolean synchronous);
}
