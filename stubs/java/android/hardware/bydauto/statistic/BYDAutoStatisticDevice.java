/* Stand-in (test and start class path only, never packaged) of the car's statistic device, answering from StandInCar. */
package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoStatisticDevice {
    public static final int STATISTIC_BATTERY_HEALTHY_INDEX = 1145045032;
    public static final int STATISTIC_LOWEST_BATTERY_VOLTAGE = 1147142160;
    public static final int STATISTIC_HIGHEST_BATTERY_VOLTAGE = 1147142192;
    /** Average pack temperature, answered as °C + 40. */
    private static final int AVERAGE_BATTERY_TEMPERATURE = 1148190776;
    private static final BYDAutoStatisticDevice INSTANCE = new BYDAutoStatisticDevice();

    private BYDAutoStatisticDevice() {}

    public static BYDAutoStatisticDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public int getMileageUnit() { return StandInCar.integer("mileageUnit"); }

    /** Trip 0 = A, 1 = B, in tenths of the mileage unit. */
    public double getMileageNumber(int trip) {
        double km = StandInCar.number(trip == 0 ? "tripA" : "tripB");
        double unit = StandInCar.integer("mileageUnit") == 2 ? km / 1.60934 : km;
        return Math.round(unit * 10.0);
    }

    public int getTotalElecConPhmUnit() { return StandInCar.integer("powerUnit"); }

    public Object get(int feature) {
        switch (feature) {
            case STATISTIC_BATTERY_HEALTHY_INDEX: return StandInCar.feature("health", 0);
            case STATISTIC_LOWEST_BATTERY_VOLTAGE: return StandInCar.feature("cellMinMv", 0);
            case STATISTIC_HIGHEST_BATTERY_VOLTAGE: return StandInCar.feature("cellMaxMv", 0);
            case AVERAGE_BATTERY_TEMPERATURE: return StandInCar.feature("batteryTemp", 40);
            default: return null;
        }
    }
}
