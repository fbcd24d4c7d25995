package shared;

/**
 * Helpers for the generated-style equals/hashCode/toString of small value classes.
 */
public final class DataClassHashHelper {

    private DataClassHashHelper() {}

    /**
     * Appends the last field's value and the closing character to a toString under construction
     * and returns the finished string.
     *
     * @param builder The string so far, ending with the last field's name
     * @param value The last field's value
     * @param close The closing character, usually ')'
     */
    public static String appendAndClose(StringBuilder builder, float value, char close) {
        return builder.append(value).append(close).toString();
    }
}
