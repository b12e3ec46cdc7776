/*
 * Maps a battery level code to the drawable resource id of the matching icon, using the four
 * constants below, 0 for empty through 3 for full.
 */
package tw.com.quametia.atmmeter;

public class Battery{

    public static final int LOW = 1;
    public static final int HALF = 2;
    public static final int FULL = 3;
    public static final int EMPTY = 0;

    public static int updateBatteryIcon(int batteryLevel) {

        int batteryIconResId = 0;

        switch (batteryLevel) {
            case EMPTY:
                batteryIconResId = R.drawable.battery_empty;
                break;
            case LOW:
                batteryIconResId = R.drawable.battery_low;
                break;
            case HALF:
                batteryIconResId = R.drawable.battery_half;
                break;
            case FULL:
                batteryIconResId = R.drawable.battery_full;
                break;
            // Any code outside 0 to 3, such as 4 or -1, shows the half icon.
            default:
                batteryIconResId = R.drawable.battery_half;
                break;
        }

        return batteryIconResId;

    }

}
