/* Stand-in (test and start class path only, never packaged) of the car's safety-belt device, answering from StandInCar. */
package android.hardware.bydauto.safetybelt;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoSafetyBeltDevice {
    public static final int SAFETY_BELT_STATE_UNLOCK = 0;
    public static final int SAFETY_BELT_STATE_LOCK = 1;
    public static final int SAFETY_BELT_AREA_MAIN = 1;
    public static final int SAFETY_BELT_AREA_DEPUTY = 2;
    private static final BYDAutoSafetyBeltDevice INSTANCE = new BYDAutoSafetyBeltDevice();

    private BYDAutoSafetyBeltDevice() {}

    public static BYDAutoSafetyBeltDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public int getSafetyBeltStatus(int area) {
        return StandInCar.integer("belt." + area) == 1 ? SAFETY_BELT_STATE_LOCK : SAFETY_BELT_STATE_UNLOCK;
    }
}
