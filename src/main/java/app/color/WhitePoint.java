package app.color;

/**
 * White point specified by its x and y chromaticity coordinates.
 */
public final class WhitePoint {

    /** The x chromatic component for the white point. */
    public final float chromaticityX;
    /** The y chromatic component for the white point. */
    public final float chromaticityY;

    /**
     * @param chromaticityX The x chromatic component for the white point
     * @param chromaticityY The y chromatic component for the white point
     */
    public WhitePoint(float chromaticityX, float chromaticityY) {
        this.chromaticityX = chromaticityX;
        this.chromaticityY = chromaticityY;
    }

    /**
     * Converts this white point from its xy chromaticity coordinates to XYZ coordinates, with Y scaled to 1.
     *
     * @return An array of values for the white point, for X (index 0), Y (index 1), and Z (index 2)
     */
    public float[] toXyz() {
        var xyz = new float[3];
        // Example: x=0.3 and y=0.5 give X=0.6, Y=1 and Z=0.4. A y of 0 yields infinite or NaN
        // components, because float division does not throw.
        xyz[0] = chromaticityX / chromaticityY;
        xyz[1] = 1;
        xyz[2] = (1 - chromaticityX - chromaticityY) / chromaticityY;
        return xyz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WhitePoint)) {
            return false;
        }
        WhitePoint other = (WhitePoint) o;
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, unlike ==.
        // This keeps equals consistent with Float.hashCode.
        if (Float.compare(chromaticityX, other.chromaticityX) != 0) {
            return false;
        }
        return Float.compare(chromaticityY, other.chromaticityY) == 0;
    }

    @Override
    public int hashCode() {
        // This computes 31 * hash(x) + hash(y), so swapping x and y generally changes the hash.
        int result = Float.hashCode(chromaticityX) * 31;
        return Float.hashCode(chromaticityY) + result;
    }

    @Override
    public String toString() {
        return "WhitePoint(x=" + chromaticityX + ", y=" + chromaticityY + ')';
    }
}
