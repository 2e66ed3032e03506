package unnamed;

public final class TrigMath {

    /**
     * Returns the arc cosine of v in the radians range [0..pi].
     */
    public static double arccos(double v) {
        double f = arcsin(v);
        if (f == Double.NaN) return f;
        else return (Math.PI/2) - f;
    }

    /**
     * Returns the arcsin of f in the range [-HALF_PI..HALF_PI].
     */
    private static double arcsin(double f) {
        double result;
        if (f < -1.0 || f > 1.0) {
            result = Double.NaN;
        } else if (f == -1.0) {
            result = -(Math.PI/2);
        } else if (f == 1.0) {
            result = (Math.PI/2);
        } else {
            result = atanApprox(f/Math.sqrt(1.0 - f*f));
        }
        return result;
    }

    /**
     * Approximates the arc tangent of the given value.
     */
    private static double atanApprox(double value) {
        boolean negate = false;
        boolean invert = false;
        double SP;
        double y;
        double x2;
        int iterations;
        if (value < 0) { value = -value; negate = true; }
        if (value > 1) { value = 1 / value; invert = true; }
        iterations = 0;
        SP = 1.7320508075688772; // sqrt(3)
        // Reduce the argument in steps of pi/6 until it is at most pi/12.
        while(value > 0.2617993877991494) {
            iterations++;
            value = (value*SP - 1) * (1 / (value + SP));
        }
        x2 = value * value;
        y = (0.55913709 / (x2 + 1.4087812) + 0.60310579 - x2 * 0.05160454) * value;
        
        while(iterations > 0) {
            y += 0.5235987755982988; // pi/6
            iterations--;
        }
        if (invert) y = (Math.PI/2) - y;
        if (negate) y = -y;
        return y;
    }
}
