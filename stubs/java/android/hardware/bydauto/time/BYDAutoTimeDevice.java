/* Stand-in (test and start class path only, never packaged) of the car's time device, answering from StandInCar. */
package android.hardware.bydauto.time;

import android.content.Context;
import android.hardware.bydauto.StandInCar;
import java.util.Calendar;

public final class BYDAutoTimeDevice {
    private static final BYDAutoTimeDevice INSTANCE = new BYDAutoTimeDevice();

    private BYDAutoTimeDevice() {}

    public static BYDAutoTimeDevice getInstance(Context context) { return StandInCar.device(INSTANCE); }

    /** Year, month, day, hour, minute, second; the clock key (HH:mm) sets the time of day. */
    public int[] getTime() {
        Calendar c = Calendar.getInstance();
        int[] t = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        String clock = null;
        try { clock = StandInCar.text("clock"); } catch (IllegalStateException none) { return t; }
        String[] hm = clock.split(":");
        t[3] = Integer.parseInt(hm[0].trim());
        t[4] = Integer.parseInt(hm[1].trim());
        t[5] = 0;
        return t;
    }
}
