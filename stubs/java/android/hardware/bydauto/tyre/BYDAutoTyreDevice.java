/* Stand-in (test and start class path only, never packaged) of the car's tyre device, answering from StandInCar. */
package android.hardware.bydauto.tyre;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoTyreDevice {
    public static final int TYRE_PRESSURE_STATE_NORMAL = 0;
    public static final int TYRE_PRESSURE_STATE_OVERPRESSURE = 1;
    public static final int TYRE_PRESSURE_STATE_UNDERPRESSURE = 2;
    public static final int TYRE_COMMAND_AREA_LEFT_FRONT = 1;
    public static final int TYRE_COMMAND_AREA_RIGHT_FRONT = 2;
    public static final int TYRE_COMMAND_AREA_LEFT_REAR = 3;
    public static final int TYRE_COMMAND_AREA_RIGHT_REAR = 4;
    private static final BYDAutoTyreDevice INSTANCE = new BYDAutoTyreDevice();

    private BYDAutoTyreDevice() {}

    public static BYDAutoTyreDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    /** kPa. */
    public int getTyrePressureValue(int area) { return StandInCar.integer("tyre." + area); }

    public int getTyrePressureState(int area) { return StandInCar.integer("tyreState." + area); }
}
