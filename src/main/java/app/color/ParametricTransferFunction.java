package app.color;

/**
 * Evaluates a parametric transfer function, using the formula selected by {@code kind}.
 */
public final class ParametricTransferFunction implements TransferFunction {

    public final int kind;
    public final TransferParams params;

    /**
     * @param params Transfer function parameter values
     * @param kind The specific parametric transfer function basic form
     */
    public ParametricTransferFunction(TransferParams params, int kind) {
        this.kind = kind;
        this.params = params;
    }

    @Override
    public double evaluate(double in) {
        double out;

        // Kinds 0 and 1 invert the curve and switch at the linear segment's value at e: e*d for
        // kind 0, e*d + g for kind 1. Kind 2 and every other value evaluate forward and switch at
        // e. Only kind 1 and the default branch use the offsets f and g.
        switch (kind) {
            case 0 -> {
                if (in >= params.e * params.d) {
                    out = Math.pow(in, 1.0 / params.a);
                    out = (out - params.c) / params.b;
                } else {
                    out = in / params.d;
                }
            }
            case 1 -> {
                if (in >= params.e * params.d + params.g) {
                    out = Math.pow(in - params.f, 1.0 / params.a);
                    out = (out - params.c) / params.b;
                } else {
                    out = (in - params.g) / params.d;
                }
            }
            case 2 -> {
                if (in >= params.e) {
                    out = params.b * in + params.c;
                    // Example with a=2, b=1, c=0, e=0.04: an input of 0.5 gives 0.25. Math.pow
                    // returns NaN when its base is negative and a is not an integer.
                    out = Math.pow(out, params.a);
                } else {
                    out = params.d * in;
                }
            }
            default -> {
                if (in >= params.e) {
                    out = params.b * in + params.c;
                    out = Math.pow(out, params.a);
                    out += params.f;
                } else {
                    out = params.d * in;
                    out += params.g;
                }
            }
        }

        return out;
    }
}
