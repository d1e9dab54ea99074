/* Stand-in (test and start class path only, never packaged) of the car's OTA device (12 V battery voltage), answering from StandInCar. */
package android.hardware.bydauto.ota;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoOtaDevice {
    private static final BYDAutoOtaDevice INSTANCE = new BYDAutoOtaDevice();

    private BYDAutoOtaDevice() {}

    public static BYDAutoOtaDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public double getBatteryPowerVoltage() { return StandInCar.number("aux"); }
}
