/*
 * The head unit's own time of day, in the same "HH:mm" form as the car's clock, for the
 * published telemetry.
 */
package app.branorel.central

import app.branorel.central.byd.formatCarClock
import java.util.Calendar

/** Hora local do sistema como "HH:mm". */
fun systemClockText(): String? {
    val now = Calendar.getInstance()
    return formatCarClock(intArrayOf(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)))
}
