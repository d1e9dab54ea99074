/* Stand-in (test and start class path only, never packaged) of the car's energy device, answering from StandInCar. */
package android.hardware.bydauto.energy;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoEnergyDevice {
    public static final int ENERGY_OPERATION_ECONOMY = 1;
    public static final int ENERGY_OPERATION_SPORT = 2;
    private static final BYDAutoEnergyDevice INSTANCE = new BYDAutoEnergyDevice();

    private BYDAutoEnergyDevice() {}

    public static BYDAutoEnergyDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public int getOperationMode() { return StandInCar.integer("driveMode"); }

    public double getPowerGenerationValue() { return StandInCar.number("power"); }

    public int getElecDrivingRangeValue() { return StandInCar.integer("range"); }

    public int getElecPercentageValue() { return StandInCar.integer("soc"); }

    public double getTotalMileageValue() { return StandInCar.number("odometer"); }
}
