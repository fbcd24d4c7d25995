package fontload;

import android.graphics.Typeface;

/**
 * Receives the result of loading a font: the loaded typeface or a failure code.
 */
public abstract class FontLoadCallback {

    /**
     * @param resultCode Result code for the failed load
     */
    public abstract void onLoadFailed(int resultCode);

    /**
     * @param typeface The typeface that was loaded
     */
    public abstract void onLoaded(Typeface typeface);
}
