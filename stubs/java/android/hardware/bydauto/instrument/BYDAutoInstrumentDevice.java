/* Stand-in (test and start class path only, never packaged) of the car's instrument device, answering from StandInCar. */
package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoInstrumentDevice {
    public static final int INSTRUMENT_INDICATOR_ON = 1;
    private static final BYDAutoInstrumentDevice INSTANCE = new BYDAutoInstrumentDevice();

    private BYDAutoInstrumentDevice() {}

    public static BYDAutoInstrumentDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public int getECOIndicatorState() { return StandInCar.integer("eco"); }

    public int getMileageUnit() { return StandInCar.integer("mileageUnit"); }
}
