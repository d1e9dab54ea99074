/*
 * Turns location fixes into a car sample of speed, throttle and brake for the sound engine when no
 * other telemetry exists. Fixes arrive on the main looper through the listener into onLocation,
 * which rate-limits a target speed and maps the implied acceleration to pedal targets. read is
 * called per frame with its own dt and eases the outputs toward those targets with exponential
 * smoothing. start must run before fixes flow, and it calls stop first. Without a manager or
 * permission it records an error, and read keeps returning the last smoothed values, which are
 * zero on a fresh instance.
 */
package app.branorel.central.telemetry

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.branorel.central.byd.CarSample
import kotlin.math.exp

/**
 * Provedor de TELEMETRIA do FALLBACK. Dá velocidade REAL por GPS e deriva os pedais
 * (aceleração → gás, desaceleração/freio → freio), pra alimentar o motor sonoro.
 * É uma APROXIMAÇÃO grosseira (o GPS nem sabe do pedal): o ronco sobe com a velocidade
 * e responde à (de)aceleração. Sem permissão de localização devolve zeros (o ronco fica em idle).
 */
class GpsTelemetryProvider(context: Context) : TelemetryProvider {

    private val app = context.applicationContext
    /**
     * Null when the system service is missing; every use goes through a null check, and start
     * reports that case as an error.
     */
    private val lm: LocationManager? = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    /**
     * Set by start and by the listener; status shows it before anything else, and every accepted
     * fix in onLocation clears it.
     */
    @Volatile override var lastError: String? = null
        private set

    /** Fix aceito (velocidade válida). Volátil: atualizado na thread do Looper, lido pela UI. */
    @Volatile private var hasFix: Boolean = false
    /** Precisão do último fix (metros) — diagnóstico na status line. */
    @Volatile private var accuracyM: Float? = null

    /**
     * Becomes true only after registration got through, so stop calls removeUpdates only in that
     * case.
     */
    private var listening = false
    /** Horário monótono (ns) do último fix aceito — sem saltos com relógio de parede. */
    private var lastFixNs: Long = 0L
    /**
     * Monotonic time of the last GPS-provider fix. Zero means none yet, so network fixes are never
     * held back before the first GPS fix.
     */
    private var lastGpsFixNs: Long = 0L
    /** Suavização: speed-limited + filtro suave pra não tremer com ruído do GPS. */
    private var targetSpeedKmh: Float = 0f
    private var targetThrottle: Float = 0f
    private var targetBrake: Float = 0f
    /**
     * The outputs chase the targets inside read, and they are what the CarSample and the status
     * line report.
     */
    private var outputSpeedKmh: Float = 0f
    private var outputThrottle: Float = 0f
    private var outputBrake: Float = 0f
    /** Posição anterior — fallback de velocidade (subamostragem) quando Location.speed some. */
    private var lastLat: Double = 0.0
    private var lastLon: Double = 0.0
    private var hasLastPos: Boolean = false

    /**
     * True when the manager exists, permission is granted and either the GPS or the network
     * provider is on. It does not depend on start having run.
     */
    override val available: Boolean
        get() {
            val m = lm ?: return false
            if (!hasLocationPermission(app)) return false
            return m.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

    /**
     * Priority is the stored error, then missing permission, then no fix yet, else the smoothed
     * speed. For example, 48.6 km/h with accuracy 7.9 shows "GPS · 49 km/h · ±7 m".
     */
    override val status: String get() = when {
        lastError != null -> lastError!!
        !hasLocationPermission(app) -> "sem permissão de localização"
        !hasFix -> "aguardando fix"
        else -> {
            val acc = accuracyM?.let { " · ±${it.toInt()} m" } ?: ""
            "GPS · ${"%.0f".format(outputSpeedKmh)} km/h$acc"
        }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) = this@GpsTelemetryProvider.onLocation(loc)

        override fun onProviderEnabled(provider: String) {
            // Clears only the provider-off error and leaves any other error text in place; no
            // updates are registered again here.
            if (lastError == "GPS desligado") lastError = null
        }

        override fun onProviderDisabled(provider: String) {
            // Both providers are checked because losing one of the two still leaves fixes arriving
            // from the other.
            val gps = lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
            val net = lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
            if (!gps && !net) {
                lastError = "GPS desligado"
                hasFix = false
            }
        }
    }

    override fun start() {
        // Removing earlier updates first keeps repeated start calls from stacking the same
        // listener twice.
        stop()
        val m = lm
        if (m == null) {
            lastError = "LocationManager indisponível"
            return
        }
        if (!hasLocationPermission(app)) {
            lastError = "sem permissão de localização"
            return
        }
        lastError = null
        try {
            if (m.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A zero minimum distance keeps fixes arriving while stationary, so only the time
                // interval limits them.
                m.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_GPS_MS,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
            }
            // Network updates are registered even when GPS is on; onLocation drops them while GPS
            // fixes are recent.
            if (m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                m.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_NET_MS,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
            }
            // Rechecked after registering. With both providers off nothing was registered, so
            // listening stays false.
            if (!m.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ) {
                lastError = "GPS desligado"
                return
            }
            listening = true
            // Seeding after listening is set lets a cached fix drive the speed immediately instead
            // of waiting for the first fresh fix.
            seedLastKnown(m)
        } catch (_: SecurityException) {
            lastError = "sem permissão de localização"
            listening = false
        }
    }

    override fun stop() {
        if (listening) {
            runCatching { lm?.removeUpdates(listener) }
            listening = false
        }
    }

    override fun read(dt: Float): CarSample {
        // Clamping dt to the range 1 ms to 200 ms keeps a stalled frame from jumping the outputs
        // in one step.
        val step = dt.coerceIn(0.001f, 0.2f)
        // With a step of 0.1 s and a tau of 0.45 s, alpha is about 0.20, so an output at 0 heading
        // for a 50 km/h target moves to about 10 km/h.
        outputSpeedKmh += (targetSpeedKmh - outputSpeedKmh) * smoothAlpha(step, SPEED_TAU_S)
        outputThrottle += (targetThrottle - outputThrottle) * smoothAlpha(step, PEDAL_TAU_S)
        outputBrake += (targetBrake - outputBrake) * smoothAlpha(step, PEDAL_TAU_S)
        return CarSample(outputSpeedKmh, outputThrottle, outputBrake)
    }

    /**
     * Enche a velocidade do app logo ao ligar: pega o último fix conhecido mais recente
     * (GPS ou rede) e, se existir, alimenta o pipeline de fallback.
     */
    private fun seedLastKnown(mgr: LocationManager) {
        if (!hasLocationPermission(app)) return
        val gps = runCatching { mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        val net = runCatching { mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
        val candidate = when {
            // Picks the newer fix by its time when both exist; a tie goes to GPS.
            gps != null && net != null -> if (gps.time >= net.time) gps else net
            gps != null -> gps
            net != null -> net
            else -> null
        } ?: return
        // The cached fix goes through the same path as live fixes, so it also sets lastFixNs, the
        // last position and hasFix.
        onLocation(candidate)
    }

    private fun onLocation(loc: Location) {
        // Prefers the fix's own monotonic timestamp; a zero or negative value falls back to the
        // current clock.
        val nowNs = loc.elapsedRealtimeNanos.takeIf { it > 0L } ?: SystemClock.elapsedRealtimeNanos()
        // Fix de rede é ignorado enquanto houver fix de GPS recente (< 3 s).
        val isGps = loc.provider == LocationManager.GPS_PROVIDER
        // Network fixes within 3 s of the last GPS fix are dropped. With GPS at 10.0 s, a network
        // fix at 12.5 s is ignored and one at 13.1 s is accepted.
        if (!isGps && lastGpsFixNs > 0L && nowNs - lastGpsFixNs < GPS_HOLD_NS) {
            return
        }
        if (isGps) lastGpsFixNs = nowNs
        // Δt real do fix: suaviza e calcula aceleração independente do intervalo nominal.
        val dt = if (lastFixNs > 0L) ((nowNs - lastFixNs) / 1_000_000_000f).coerceIn(MIN_DT_SEC, MAX_DT_SEC) else DEFAULT_DT_SEC
        val speedKmh = speedKmh(loc, nowNs).coerceAtLeast(0f)
        val maxStep = MAX_SPEED_STEP_KMH_S * dt
        // The target moves at most 12 km/h per second of dt. With dt 0.5 s and a target of 30, a
        // reading of 50 gives 36.
        targetSpeedKmh += (speedKmh - targetSpeedKmh).coerceIn(-maxStep, maxStep)

        // Uses the gap between the new target and the smoothed output, converted to m/s and
        // divided by dt. A target of 36, an output of 30 and dt 0.5 give about 3.33 m/s², which is
        // a throttle of about 0.83.
        val accelMs2 = (targetSpeedKmh - outputSpeedKmh) / 3.6f / dt
        val (thr, brk) = pedalsFromAccel(accelMs2)
        targetThrottle = thr
        targetBrake = brk
        // Time and position are stored only after speedKmh has run, because its distance fallback
        // reads the previous values.
        lastFixNs = nowNs
        lastLat = loc.latitude
        lastLon = loc.longitude
        hasLastPos = true
        hasFix = true
        accuracyM = if (loc.hasAccuracy()) loc.accuracy else null
        lastError = null

        // Aquecimento: com a saída ainda parada, já entrega o alvo sem esperar o filtro.
        if (outputSpeedKmh == 0f && targetSpeedKmh > 0f) {
            outputSpeedKmh = targetSpeedKmh
            outputThrottle = targetThrottle
            outputBrake = targetBrake
        }
    }

    private fun speedKmh(loc: Location, nowNs: Long): Float {
        // The reported speed is trusted only when accuracy is 25 m or better; m/s times 3.6 gives
        // km/h.
        if (loc.hasSpeed() && loc.hasAccuracy() && loc.accuracy <= SPEED_TRUST_ACCURACY_M) {
            return loc.speed * 3.6f
        }
        // With no previous position, it returns the current target, so the rate limiter sees no
        // change.
        if (!hasLastPos || lastFixNs <= 0L) return targetSpeedKmh

        val gapS = (nowNs - lastFixNs) / 1_000_000_000f
        if (gapS < MIN_DT_SEC) return targetSpeedKmh
        val res = FloatArray(1)
        // Distance over the fix interval: 25 m in 2 s gives 12.5 m/s, which is 45 km/h.
        Location.distanceBetween(lastLat, lastLon, loc.latitude, loc.longitude, res)
        return (res[0] / gapS) * 3.6f
    }

    /** Aceleração longitudinal (m/s²) → (throttle 0..1, brake 0..1) com deadzone, geralmente um é 0. */
    private fun pedalsFromAccel(accelMs2: Float): Pair<Float, Float> = when {
        // A deadzone of ±0.35 m/s² yields no pedal. Beyond it, 4 m/s² saturates the throttle and 6
        // m/s² saturates the brake, so −3 m/s² gives a brake of 0.5.
        accelMs2 > DEADZONE_MS2 ->
            Pair((accelMs2 / ACCEL_REF_MS2).coerceIn(0f, 1f), 0f)
        accelMs2 < -DEADZONE_MS2 ->
            Pair(0f, (-accelMs2 / BRAKE_REF_MS2).coerceIn(0f, 1f))
        else -> Pair(0f, 0f)
    }

    /**
     * The factor 1−e^(−dt/tau) makes the smoothing independent of frame rate. A tau below 0.01 s
     * is raised to avoid dividing by near-zero.
     */
    private fun smoothAlpha(dt: Float, tauS: Float): Float =
        1f - exp((-dt / tauS.coerceAtLeast(0.01f)).toDouble()).toFloat()

    companion object {
        // Deriva os pedais da variação de velocidade (aceleração). Limites conservadores pra
        // não saturar (o GPS ruidoso gera aceleração falsa): deadzone em m/s², normaliza até
        // um teto plausível.
        private const val ACCEL_REF_MS2 = 4.0f   // ~4 m/s² já é forte aceleração
        private const val BRAKE_REF_MS2 = 6.0f   // frenagem normalmente mais forte
        private const val DEADZONE_MS2 = 0.35f   // ignora ruído do GPS
        private const val SPEED_TAU_S = 0.45f
        private const val PEDAL_TAU_S = 0.30f
        // Precisão máxima (m) pra confiar em Location.speed.
        private const val SPEED_TRUST_ACCURACY_M = 25f
        // Minimum update intervals requested from each provider, in milliseconds.
        private const val MIN_TIME_GPS_MS = 200L
        private const val MIN_TIME_NET_MS = 500L
        // Three seconds in nanoseconds, the same unit as the monotonic fix times.
        private const val GPS_HOLD_NS = 3_000_000_000L
        private const val DEFAULT_DT_SEC = 0.5f
        private const val MIN_DT_SEC = 0.05f
        private const val MAX_DT_SEC = 2f
        // Rate limit on the target speed, in km/h per second of fix interval.
        private const val MAX_SPEED_STEP_KMH_S = 12f
    }
}
