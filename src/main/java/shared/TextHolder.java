package shared;

/**
 * Holds the object that tracks a piece of text's state; users cast {@link #tracker} to the
 * tracker type they expect.
 */
public class TextHolder {

    /** The text's tracker. */
    public final Object tracker;

    /**
     * @param tracker The tracker of the text held
     */
    public TextHolder(Object tracker) {
        this.tracker = tracker;
    }
}
