/* Stand-in (test and start class path only, never packaged) of the car's speed device, answering from StandInCar. */
package android.hardware.bydauto.speed;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoSpeedDevice {
    private static final BYDAutoSpeedDevice INSTANCE = new BYDAutoSpeedDevice();

    private BYDAutoSpeedDevice() {}

    public static BYDAutoSpeedDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public double getCurrentSpeed() { return StandInCar.number("speed"); }

    public int getAccelerateDeepness() { return StandInCar.integer("accel"); }

    public int getBrakeDeepness() { return StandInCar.integer("brake"); }
}
