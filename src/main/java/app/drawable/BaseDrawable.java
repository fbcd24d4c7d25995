package app.drawable;

import android.graphics.drawable.Drawable;

/**
 * Base for a {@link Drawable} which also acts as a {@link Drawable.Callback} and a {@link FontDrawableTarget}.
 */
public abstract class BaseDrawable extends Drawable implements Drawable.Callback, FontDrawableTarget { }
