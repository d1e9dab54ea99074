/*
 * Stand-in (test and start class path only, never packaged): the state of the car behind the
 * stand-in android.hardware.bydauto.*.BYDAuto*Device classes. The car's own vehicle API is part
 * of its system image; here a run sets the state instead: tests through set()/remove()/reset(),
 * the start command through a properties file named by -Dbranorel.car=FILE (same keys, plus
 * present=false for a head unit without the vehicle API). A removed key is a reading the car does
 * not give: its getter fails, as a failing HAL call does.
 *
 * Keys (values as the devices answer them):
 *   speed (km/h), accel, brake (pedal depth 0..100), gear (0 N, 1 R, 2 D, 3 P), parkBrake (1 on),
 *   driveMode (1 economy/normal, 2 sport), eco (ECO lamp, 1 on), soc (%), range (km),
 *   odometer (km), tripA, tripB (km), mileageUnit (1 km, 2 miles), power (kW),
 *   powerUnit (1 kW, 3 hp), engineCode, engineDisplacement (L), engineRpm,
 *   door.N (1 open; N 1..6 = FL, FR, RL, RR, hood, trunk), light.N (1 on; 2 low, 3 high,
 *   4 left, 5 right, 6 front fog, 7 rear fog), turn (bit 0 left, bit 1 right),
 *   tyre.N (kPa; 1..4 = FL, FR, RL, RR), tyreState.N (0 normal, 1 over, 2 under),
 *   belt.N (1 fastened; 1 driver, 2 passenger), batteryTemp (°C), health (%),
 *   cellMinMv, cellMaxMv (mV), aux (12 V battery, V), clock (HH:mm; absent = the host's time).
 */
package android.hardware.bydauto;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInCar {
    private static final Map<String, String> STATE = new ConcurrentHashMap<>();
    private static volatile boolean present = true;

    static {
        reset();
        String file = System.getProperty("branorel.car");
        if (file != null && !file.isEmpty()) {
            try (Reader r = new FileReader(file)) {
                load(r);
            } catch (IOException e) {
                throw new IllegalStateException("branorel.car: " + e.getMessage(), e);
            }
        }
    }

    private StandInCar() {}

    /** A parked electric car: P, park brake on, doors closed, belts fastened. */
    public static void reset() {
        STATE.clear();
        present = true;
        String[] defaults = {
            "speed", "0", "accel", "0", "brake", "0", "gear", "3", "parkBrake", "1",
            "driveMode", "1", "eco", "0", "soc", "80", "range", "400", "odometer", "12345",
            "tripA", "12.3", "tripB", "456.7", "mileageUnit", "1", "power", "0", "powerUnit", "1",
            "engineCode", "", "engineDisplacement", "0", "turn", "0",
            "batteryTemp", "25", "health", "98", "cellMinMv", "3301", "cellMaxMv", "3312", "aux", "12.6",
        };
        for (int i = 0; i < defaults.length; i += 2) STATE.put(defaults[i], defaults[i + 1]);
        for (int n = 1; n <= 6; n++) STATE.put("door." + n, "0");
        for (int n = 2; n <= 7; n++) STATE.put("light." + n, "0");
        for (int n = 1; n <= 4; n++) { STATE.put("tyre." + n, "250"); STATE.put("tyreState." + n, "0"); }
        for (int n = 1; n <= 2; n++) STATE.put("belt." + n, "1");
    }

    /** Reads key=value lines over the current state; present=false takes the vehicle API away. */
    public static void load(Reader reader) throws IOException {
        Properties p = new Properties();
        p.load(reader);
        for (String key : p.stringPropertyNames()) {
            if (key.equals("present")) present = Boolean.parseBoolean(p.getProperty(key).trim());
            else STATE.put(key, p.getProperty(key).trim());
        }
    }

    public static void set(String key, Object value) { STATE.put(key, String.valueOf(value)); }

    public static void remove(String key) { STATE.remove(key); }

    public static void setPresent(boolean value) { present = value; }

    /** What a device's getInstance does: without the vehicle API there is no device. */
    public static <T> T device(T instance) {
        if (!present) throw new UnsupportedOperationException("no vehicle API");
        return instance;
    }

    public static String text(String key) {
        String v = STATE.get(key);
        if (v == null) throw new IllegalStateException("no reading: " + key);
        return v;
    }

    public static double number(String key) { return Double.parseDouble(text(key)); }

    public static int integer(String key) { return (int) Math.round(number(key)); }

    /** For the devices' feature get(int): null when the car gives no reading. */
    public static Integer feature(String key, int offset) {
        String v = STATE.get(key);
        return v == null ? null : (int) Math.round(Double.parseDouble(v)) + offset;
    }
}
