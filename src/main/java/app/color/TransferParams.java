package app.color;

/**
 * The seven parameters a to g of a parametric transfer function: a is the exponent, b and c scale
 * and offset the curved segment, d scales the linear segment, e is where the segments meet, and f
 * and g offset the curved and linear segments.
 */
public final class TransferParams {

    public final double a;
    public final double b;
    public final double c;
    public final double d;
    public final double e;
    public final double f;
    public final double g;

    public TransferParams(double a, double b, double c, double d, double e, double f, double g) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
    }
}
