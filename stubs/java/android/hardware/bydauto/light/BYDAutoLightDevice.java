/* Stand-in (test and start class path only, never packaged) of the car's light device, answering from StandInCar. */
package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoLightDevice {
    public static final int LIGHT_OFF = 0;
    public static final int LIGHT_ON = 1;
    public static final int LIGHT_LOW_BEAM = 2;
    public static final int LIGHT_HIGH_BEAM = 3;
    public static final int LIGHT_LEFT_TURN_SIGNAL = 4;
    public static final int LIGHT_RIGHT_TURN_SIGNAL = 5;
    public static final int LIGHT_FRONT_FOG = 6;
    public static final int LIGHT_REAR_FOG = 7;
    /** Both turn signals in one value: bit 0 left, bit 1 right. */
    private static final int LIGHT_TURN_SIGNAL_LIGHT = 950009900;
    private static final BYDAutoLightDevice INSTANCE = new BYDAutoLightDevice();

    private BYDAutoLightDevice() {}

    public static BYDAutoLightDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public int getLightStatus(int area) {
        if (area == LIGHT_LEFT_TURN_SIGNAL || area == LIGHT_RIGHT_TURN_SIGNAL) {
            int bit = area == LIGHT_LEFT_TURN_SIGNAL ? 1 : 2;
            return (StandInCar.integer("turn") & bit) != 0 ? LIGHT_ON : LIGHT_OFF;
        }
        return StandInCar.integer("light." + area) == 1 ? LIGHT_ON : LIGHT_OFF;
    }

    public Object get(int feature) {
        return feature == LIGHT_TURN_SIGNAL_LIGHT ? StandInCar.feature("turn", 0) : null;
    }
}
