/*
 * Formats the car's clock reading as "HH:mm". The time device answers either the full date and
 * time (year, month, day, hour, minute[, second]) or the time of day alone (hour, minute[,
 * second]); anything else, or an hour or minute out of range, gives null.
 */
package app.branorel.central.byd

import java.util.Locale

fun formatCarClock(raw: IntArray?): String? {
    if (raw == null) return null
    val (hour, minute) = when (raw.size) {
        2, 3 -> raw[0] to raw[1]
        5, 6, 7 -> raw[3] to raw[4]
        else -> return null
    }
    if (hour !in 0..23 || minute !in 0..59) return null
    return String.format(Locale.US, "%02d:%02d", hour, minute)
}
