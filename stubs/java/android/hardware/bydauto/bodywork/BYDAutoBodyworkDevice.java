/* Stand-in (test and start class path only, never packaged) of the car's bodywork device, answering from StandInCar. */
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoBodyworkDevice {
    public static final int BODYWORK_STATE_CLOSED = 0;
    public static final int BODYWORK_STATE_OPEN = 1;
    public static final int BODYWORK_CMD_DOOR_LEFT_FRONT = 1;
    public static final int BODYWORK_CMD_DOOR_RIGHT_FRONT = 2;
    public static final int BODYWORK_CMD_DOOR_LEFT_REAR = 3;
    public static final int BODYWORK_CMD_DOOR_RIGHT_REAR = 4;
    public static final int BODYWORK_CMD_DOOR_HOOD = 5;
    public static final int BODYWORK_CMD_DOOR_LUGGAGE_DOOR = 6;
    private static final BYDAutoBodyworkDevice INSTANCE = new BYDAutoBodyworkDevice();

    private BYDAutoBodyworkDevice() {}

    public static BYDAutoBodyworkDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    public int getDoorState(int area) {
        return StandInCar.integer("door." + area) == 1 ? BODYWORK_STATE_OPEN : BODYWORK_STATE_CLOSED;
    }
}
