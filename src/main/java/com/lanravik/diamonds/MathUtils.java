package com.lanravik.diamonds;

/**
 * Utility class for common math operations.
 */
public final class MathUtils {
    /**
     * Computes the arc sine using an iterative series expansion.
     *
     * @param value The input value (typically between -1 and 1).
     * @return The arc sine in radians.
     */
    public static float arcSin(float value) {
        // Sums the series arcsin x = Σ (2n)!·x^(2n+1) / (4^n·(n!)²·(2n+1)) over 20 terms, which
        // converges slowly as |x| nears 1.
        double sum = 0.0;
        double numerator = value;
        double denominator = 1.0;
        double xSquared = value * value;

        // Loop to sum the terms of the series expansion
        for (int n = 0; n < 20; n++) {
            if (n > 0) {
                // After this step the numerator is (2n)!·x^(2n+1).
                numerator *= (2 * n) * (2 * n - 1) * xSquared;
            }
            if (n > 0) {
                denominator *= 4;
            }
            if (n > 1) {
                // Skipping n = 1 loses nothing because 1·1 = 1. For n = 1 the term is 2x³/(4·3) =
                // x³/6.
                denominator *= n * n;
            }
            sum += numerator / ((2 * n + 1) * denominator);
        }
        return (float) sum;
    }
}
