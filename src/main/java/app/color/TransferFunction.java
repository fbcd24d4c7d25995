package app.color;

/**
 * A colour transfer function: maps one colour component value to another.
 */
public interface TransferFunction {

    /**
     * @param in The input component value
     * @return The transformed value
     */
    double evaluate(double in);
}
