/* Stand-in (test and start class path only, never packaged) of the car's engine device (a pure electric car by default: no code, no displacement), answering from StandInCar. */
package android.hardware.bydauto.engine;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoEngineDevice {
    private static final BYDAutoEngineDevice INSTANCE = new BYDAutoEngineDevice();

    private BYDAutoEngineDevice() {}

    public static BYDAutoEngineDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public String getEngineCode() { return StandInCar.text("engineCode"); }

    public double getEngineDisplacement() { return StandInCar.number("engineDisplacement"); }

    public int getEngineSpeed() { return StandInCar.integer("engineRpm"); }
}
