/*
 * Keeps the newest device location in memory for other code to read. start first fills the fix
 * from the cached GPS and network locations, then subscribes to both providers on the main looper.
 * Every reading goes through remember, which skips any reading older than the stored one. current
 * returns the fix only while it is at most two minutes old, and stop unsubscribes. Until start
 * runs with permission granted, current returns null.
 */
package app.branorel.central.monitoring

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.branorel.central.telemetry.hasLocationPermission

object ConnectivityLocation {

    /**
     * current treats a fix whose timestamp is more than 120,000 ms behind the clock as absent.
     */
    private const val MAX_AGE_MS = 120_000L

    /**
     * remember writes this and current reads it, possibly on different threads.
     */
    @Volatile
    private var fix: LocationFix? = null

    private var manager: LocationManager? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            remember(location)
        }

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    fun start(context: Context) {
        val appContext = context.applicationContext
        // Without permission nothing is registered, so current keeps returning null.
        if (!hasLocationPermission(appContext)) return
        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return
        manager = locationManager
        listen(locationManager)
    }

    fun stop() {
        val locationManager = manager ?: return
        // Any failure while unregistering is ignored, so manager is still cleared.
        runCatching { locationManager.removeUpdates(listener) }
        manager = null
    }

    /**
     * Example: a fix stamped 1,000,000 is returned up to now = 1,120,000, and null from 1,120,001.
     */
    fun current(nowMillis: Long = System.currentTimeMillis()): LocationFix? =
        fix?.takeIf { nowMillis - it.timeMillis <= MAX_AGE_MS }

    @SuppressLint("MissingPermission")
    private fun listen(locationManager: LocationManager) {
        // The cached readings let current answer before the first live update arrives, and
        // remember keeps whichever is newer.
        runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }
            .getOrNull()?.let(::remember)
        runCatching { locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }
            .getOrNull()?.let(::remember)

        // Each provider is registered only if it is enabled when start runs. Updates are asked for
        // every 1,000 ms with no minimum distance, and any exception is dropped.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            runCatching {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1_000L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            runCatching {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1_000L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }
        }
    }

    private fun remember(location: Location) {
        val previous = fix
        // An equal timestamp still replaces the stored fix; only strictly older readings are
        // ignored.
        if (previous != null && previous.timeMillis > location.time) return
        fix = LocationFix(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyM = if (location.hasAccuracy()) location.accuracy else null,
            speedKmh = if (location.hasSpeed()) location.speed * 3.6f else null,
            timeMillis = location.time
        )
    }
}
