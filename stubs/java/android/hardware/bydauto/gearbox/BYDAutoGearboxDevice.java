/* Stand-in (test and start class path only, never packaged) of the car's gearbox device, answering from StandInCar. */
package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoGearboxDevice {
    public static final int GEARBOX_PARK_BRAKE_SWITCH_VALID = 1;
    public static final int GEARBOX_PARK_BRAKE_SWITCH_INVALID = 0;
    private static final BYDAutoGearboxDevice INSTANCE = new BYDAutoGearboxDevice();

    private BYDAutoGearboxDevice() {}

    public static BYDAutoGearboxDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    /** 0 N, 1 R, 2 D, 3 P. */
    public int getCurrentGear() { return StandInCar.integer("gear"); }

    public int getParkBrakeSwitch() {
        return StandInCar.integer("parkBrake") == 1 ? GEARBOX_PARK_BRAKE_SWITCH_VALID : GEARBOX_PARK_BRAKE_SWITCH_INVALID;
    }
}
