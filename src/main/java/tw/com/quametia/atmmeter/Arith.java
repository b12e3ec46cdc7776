/*
 * Multiplies two doubles with ordinary double multiplication, no rounding applied.
 */
package tw.com.quametia.atmmeter;

public class Arith {

    public static double mul(double x, double y) {
        return x * y;
    }

}
