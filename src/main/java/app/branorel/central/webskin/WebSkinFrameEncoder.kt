/*
 * Builds one WebSkin v1 JSON frame from a telemetry snapshot plus host-side context: sequence,
 * time, link state, drive mode, RPM limits and optional audio. encodeObject picks a starting
 * quality for each signal and passes every field through one SignalWriter. That writer holds the
 * frame's source and link, so all signals are judged against the same transport state. Its resolve
 * step sets the final quality and decides whether the value survives, giving every signal the same
 * value/unit/quality shape. The envelope then wraps the signals together with limits and audio,
 * which are rounded but carry no quality.
 */
package app.branorel.central.webskin

import com.branorel.ui.BranoRelDataSource
import com.branorel.ui.BranoRelGearPosition
import com.branorel.ui.BranoRelSignalQuality
import com.branorel.ui.BranoRelTelemetry
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Enkoder ramki WebSkin v1: [BranoRelTelemetry] → obiekt JSON. Tryb pracy nie
 * należy do telemetrii — przychodzi jako [WebSkinFrameInput.mode].
 *
 * Każde pole dostaje jakość wyprowadzoną ze źródła; pole bez wartości
 * ma `value: null` i `quality: "unavailable"` (albo `"unknown"`, gdy jakość
 * bazowa była nieznana).
 *
 * Stan łącza ([WebSkinLink]) nadpisuje jakość pola z wartością: `"stale"`
 * (wartość zostaje) albo `"unknown"` (offline, bez wartości). Przy źródle
 * SIMULATED pola z wartością wychodzą jako `"simulated"`.
 *
 * Pola bez żadnego źródła są wymienione jawnie w [UNAVAILABLE_SIGNALS].
 */
object WebSkinFrameEncoder {

    /**
     * Pola zaprotokołowane, ale bez żadnego źródła w centrali: ostrzeżenie
     * systemowe i poduszki. Zawsze wychodzą jako `unavailable`.
     */
    val UNAVAILABLE_SIGNALS: List<Pair<String, String>> = listOf("systemWarning" to "bool", "airbag" to "bool")

    /**
     * Only serialises the tree built by encodeObject, so the text and the object always describe
     * the same frame.
     */
    fun encode(input: WebSkinFrameInput): String = encodeObject(input).toString()

    internal fun encodeObject(input: WebSkinFrameInput): JsonObject {
        val t = input.telemetry
        // A single writer serves the whole frame, so every field is downgraded the same way. For
        // example, a STALE link turns the quality of every present value into stale at once.
        val o = SignalWriter(source = t.source, link = input.link)

        // The when has no else branch, so a new BranoRelDataSource constant fails to compile here
        // until it is mapped. This base is used for speed and, except under GPS, for the pedals;
        // other signals pass their own quality.
        val baseQuality = when (t.source) {
            BranoRelDataSource.VEHICLE -> WebSkinQuality.REAL
            BranoRelDataSource.SIMULATED -> WebSkinQuality.SIMULATED
            BranoRelDataSource.UNKNOWN -> WebSkinQuality.UNKNOWN
            // GPS to pomiar, nie dekoracja — jakość REAL.
            BranoRelDataSource.GPS -> WebSkinQuality.REAL
        }
        // Pedały przy źródle GPS są szacowane.
        val pedalQuality = when (t.source) {
            BranoRelDataSource.GPS -> WebSkinQuality.ESTIMATED
            else -> baseQuality
        }
        // Rama niesie bieg/pozycję tylko, gdy pozycja i jej jakość są znane.
        val gearObserved = t.gearPosition != BranoRelGearPosition.UNKNOWN &&
            t.gearPositionQuality != BranoRelSignalQuality.UNKNOWN

        val signals = buildJsonObject {
            with(o) {
                number("speed", t.speedKmh, "km/h", baseQuality, decimals = 1)
                // rpm keeps its own telemetry quality. If that quality is UNKNOWN, resolve drops
                // even a present reading, and the field goes out with a null value and quality
                // unknown.
                number("rpm", t.rpm, "rpm", t.rpmQuality.toWire(), decimals = 0)
                // Bieg i pozycja lewarka dzielą jakość pozycji lewarka.
                text("gear", if (gearObserved) t.gear else null, "enum", t.gearPositionQuality.toWire())
                // When gearObserved is false, both gear fields carry no value. They come out as
                // unknown if gearPositionQuality is UNKNOWN, and as unavailable if only the
                // position is UNKNOWN.
                text("gearPosition", if (gearObserved) t.gearPosition.symbol else null, "enum", t.gearPositionQuality.toWire())
                // Bieg wirtualny to interpretacja — ESTIMATED, null gdy brak.
                number("gearVirtual", t.gearVirtual?.toFloat(), "int", WebSkinQuality.ESTIMATED, decimals = 0)
                // Pedal values are scaled by 100 before rounding, so a throttle of 0.4567 is sent
                // as 45.7 with unit %.
                number("throttle", t.throttle?.times(100f), "%", pedalQuality, decimals = 1)
                number("brake", t.brake?.times(100f), "%", pedalQuality, decimals = 1)
                // Moc niesie własną jakość z telemetrii; load, signedLoad
                // i torque są pochodne → ESTIMATED.
                number("load", t.engineLoad, "ratio", WebSkinQuality.ESTIMATED, decimals = 3)
                // Obciążenie ze znakiem — ESTIMATED jak reszta pochodnych.
                number("signedLoad", t.signedLoad, "ratio", WebSkinQuality.ESTIMATED, decimals = 3)
                number("power", t.powerKw, "kW", t.powerQuality.toWire(), decimals = 1)
                number("torque", t.torqueNm, "N·m", WebSkinQuality.ESTIMATED, decimals = 0)
                // A fixed REAL base is only a starting point. resolve can still turn it into
                // stale, simulated or unknown according to link and source, and a null reading
                // becomes unavailable.
                number("batteryTemp", t.batteryTemperatureC, "°C", WebSkinQuality.REAL, decimals = 1)
                // Pomiary z auta → REAL; null, gdy źródło ich nie dostarcza.
                number("soc", t.socPercent, "%", WebSkinQuality.REAL, decimals = 0)
                number("rangeKm", t.rangeKm, "km", WebSkinQuality.REAL, decimals = 0)
                number("odometerKm", t.odometerKm, "km", WebSkinQuality.REAL, decimals = 0)
                number("tripKm", t.tripKm, "km", WebSkinQuality.REAL, decimals = 1)
                number("tripBKm", t.tripBKm, "km", WebSkinQuality.REAL, decimals = 1)
                text("clock", t.clock, "hm", WebSkinQuality.REAL)
                number("auxBatteryV", t.auxBatteryVolts, "V", WebSkinQuality.REAL, decimals = 1)
                // Integer readings are widened to Float only to share number. With decimals 0 the
                // wire value is still an integer, so 94 stays 94.
                number("batteryHealth", t.batteryHealthPercent?.toFloat(), "%", WebSkinQuality.REAL, decimals = 0)
                number("cellMinV", t.cellMinVolts, "V", WebSkinQuality.REAL, decimals = 3)
                number("cellMaxV", t.cellMaxVolts, "V", WebSkinQuality.REAL, decimals = 3)
                // Tryb to nie pomiar — centrala go dobiera. Jakość: "real", gdy
                // tryb pochodzi z auta, inaczej "estimated".
                text(
                    "driveMode",
                    input.mode.name.lowercase(),
                    "enum",
                    if (t.driveModeFromVehicle) WebSkinQuality.REAL else WebSkinQuality.ESTIMATED,
                )
                number("incline", t.inclineDeg, "deg", WebSkinQuality.REAL, decimals = 1)
                // Plain flags are never null, so they always count as having a value on an
                // ESTIMATED base. Only an offline link or an unknown source removes that value.
                flag("kickdown", t.kickdown)
                flag("shifting", t.shifting)
                flag("overrun", t.overrun)

                // Lampy to zmierzony stan, nie wnioskowany — `null` = brak
                // sygnału → pole `unavailable`, nie fałszywe "wyłączone".
                measuredFlag("turnLeft", t.turnLeft)
                measuredFlag("turnRight", t.turnRight)
                measuredFlag("lowBeam", t.lowBeam)
                measuredFlag("highBeam", t.highBeam)
                measuredFlag("fogLights", t.fogLights)
                measuredFlag("parkingBrake", t.parkingBrake)
                measuredFlag("doorOpen", t.doorOpen)
                measuredFlag("seatbelt", t.seatbeltFastened)

                // Ciśnienia opon w kPa, klucze wg pozycji.
                number("tyreFl", t.tyreFlKpa?.toFloat(), "kPa", WebSkinQuality.REAL, decimals = 0)
                number("tyreFr", t.tyreFrKpa?.toFloat(), "kPa", WebSkinQuality.REAL, decimals = 0)
                number("tyreRl", t.tyreRlKpa?.toFloat(), "kPa", WebSkinQuality.REAL, decimals = 0)
                number("tyreRr", t.tyreRrKpa?.toFloat(), "kPa", WebSkinQuality.REAL, decimals = 0)
                // These names skip resolve entirely, so they stay unavailable with a null value
                // whatever the link or source.
                UNAVAILABLE_SIGNALS.forEach { (name, unit) -> unavailable(name, unit) }
            }
        }

        // The signals object built above goes under signals. limits and audio are plain rounded
        // numbers without any quality attached.
        return buildJsonObject {
            put("type", "frame")
            put("v", WebSkinContract.PROTOCOL_VERSION)
            put("seq", input.sequence)
            put("hostTimeMs", input.hostTimeMillis)
            put("source", t.source.toWire())
            put("link", input.link.wire)
            // A missing age is written as an explicit null instead of leaving the key out; audio
            // below follows the same rule.
            put("ageMs", input.ageMillis?.let { JsonPrimitive(it) } ?: JsonNull)
            put(
                "limits",
                buildJsonObject {
                    // RPM limits and shift thresholds, rounded to integers.
                    putRounded("maxRpm", input.limits.maxRpm, decimals = 0)
                    putRounded("redlineRpm", input.limits.redlineRpm, decimals = 0)
                    putRounded("shiftUpRpm", input.limits.shiftUpRpm, decimals = 0)
                    putRounded("shiftDownRpm", input.limits.shiftDownRpm, decimals = 0)
                },
            )
            put("signals", signals)
            put("audio", input.audio?.let { encodeAudio(it) } ?: JsonNull)
        }
    }

    /**
     * Audio feed for the cluster: wave, level and peak rounded to 3 decimals,
     * plus the audio's own `ageMs`.
     */
    private fun encodeAudio(audio: WebSkinAudio): JsonObject =
        buildJsonObject {
            // Each wave sample is rounded to three places, so 0.12345 becomes 0.123. The audio
            // ageMs is passed through without rounding.
            put("wave", kotlinx.serialization.json.JsonArray(audio.wave.map { round(it, decimals = 3) }))
            put("level", round(audio.level, decimals = 3))
            put("peak", round(audio.peak, decimals = 3))
            put("ageMs", JsonPrimitive(audio.ageMillis))
        }

    /** Rounded put: null and non-finite values become JSON null. */
    private fun JsonObjectBuilder.putRounded(name: String, value: Float?, decimals: Int) {
        // The finite check matters because roundToLong throws on NaN and clamps infinities to the
        // Long range.
        val finite = value?.takeIf { it.isFinite() }
        put(name, finite?.let { round(it, decimals) } ?: JsonNull)
    }

    /** Rounds half up to [decimals] places; with 0 decimals the result is an integer. */
    private fun round(value: Float, decimals: Int): JsonPrimitive {
        // Zero decimals yields a Long primitive, so the JSON shows 6500 rather than 6500.0. Ties
        // go toward positive infinity, so -2.5 becomes -2.
        if (decimals == 0) return JsonPrimitive(value.toDouble().roundToLong())
        // The factor is built by repeated multiplication. With decimals 3 it is 1000.0, so 0.98765
        // becomes 987.65, rounds to 988 and is sent as 0.988.
        var factor = 1.0
        repeat(decimals) { factor *= 10.0 }
        return JsonPrimitive((value.toDouble() * factor).roundToLong() / factor)
    }

    /**
     * Exhaustive mapping from telemetry quality to wire quality. It never yields stale, simulated
     * or unavailable; only resolve and unavailable produce those.
     */
    private fun BranoRelSignalQuality.toWire(): WebSkinQuality = when (this) {
        BranoRelSignalQuality.REAL -> WebSkinQuality.REAL
        BranoRelSignalQuality.ESTIMATED -> WebSkinQuality.ESTIMATED
        BranoRelSignalQuality.UNKNOWN -> WebSkinQuality.UNKNOWN
    }

    /**
     * Source name for the envelope. It is written as-is, independent of how each signal's quality
     * was resolved.
     */
    private fun BranoRelDataSource.toWire(): String = when (this) {
        BranoRelDataSource.VEHICLE -> "vehicle"
        BranoRelDataSource.GPS -> "gps"
        BranoRelDataSource.SIMULATED -> "simulated"
        BranoRelDataSource.UNKNOWN -> "unknown"
    }

    /**
     * Writes one signal. Holds the integrity contract in one place: the
     * quality is derived from the source and link state, and a missing
     * value is a null `value` with `quality: "unavailable"`.
     */
    private class SignalWriter(
        private val source: BranoRelDataSource,
        private val link: WebSkinLink,
    ) {
        fun JsonObjectBuilder.number(
            name: String,
            value: Float?,
            unit: String,
            quality: WebSkinQuality,
            decimals: Int,
        ) {
            // Non-finite numbers count as missing, so a NaN speed is sent as null with quality
            // unavailable and never reaches round.
            val finite = value?.takeIf { it.isFinite() }
            val resolved = resolve(quality, hasValue = finite != null)
            // The value is dropped whenever resolve ends at unknown, for example a present reading
            // on an offline link.
            val wire = finite
                ?.takeIf { resolved.hasValue() }
                ?.let { round(it, decimals) }
            put(name, signal(wire, unit, resolved))
        }

        fun JsonObjectBuilder.text(name: String, value: String?, unit: String, quality: WebSkinQuality) {
            val resolved = resolve(quality, hasValue = value != null)
            // Same rule as number, without rounding: a string survives only when the resolved
            // quality still carries a value.
            put(name, signal(value?.takeIf { resolved.hasValue() }?.let { JsonPrimitive(it) }, unit, resolved))
        }

        fun JsonObjectBuilder.flag(name: String, value: Boolean) {
            // Boolean flags that always carry a value — estimated signals.
            val resolved = resolve(WebSkinQuality.ESTIMATED, hasValue = true)
            put(name, signal(JsonPrimitive(value).takeIf { resolved.hasValue() }, "bool", resolved))
        }

        /**
         * Zmierzony wskaźnik (lampa, pas, drzwi): jakość REAL, a `null` zostaje
         * [WebSkinQuality.UNAVAILABLE] bez wartości — dokładnie jak reszta
         * zmierzonych sygnałów (np. [number]).
         */
        fun JsonObjectBuilder.measuredFlag(name: String, value: Boolean?) {
            // Unlike flag, a null here counts as missing, so the field resolves to unavailable
            // instead of reporting false.
            val resolved = resolve(WebSkinQuality.REAL, hasValue = value != null)
            put(name, signal(value?.takeIf { resolved.hasValue() }?.let { JsonPrimitive(it) }, "bool", resolved))
        }

        fun JsonObjectBuilder.unavailable(name: String, unit: String) {
            put(name, signal(null, unit, WebSkinQuality.UNAVAILABLE))
        }

        /**
         * Resolves a field's wire quality against transport state: a missing
         * value is `"unavailable"` (or stays `"unknown"`); a present value on an
         * offline link or from an unknown source is `"unknown"`, on a stale link
         * `"stale"`, and from a simulated source `"simulated"`.
         */
        private fun resolve(base: WebSkinQuality, hasValue: Boolean): WebSkinQuality = when {
            // Order matters. Missing values are decided first; then an offline link or unknown
            // source wins over stale, and stale wins over simulated. For example, a REAL speed on
            // a STALE link from a SIMULATED source resolves to stale and keeps its value.
            !hasValue -> if (base == WebSkinQuality.UNKNOWN) WebSkinQuality.UNKNOWN else WebSkinQuality.UNAVAILABLE
            // A present value with an UNKNOWN base stays unknown, and hasValue then drops the
            // value.
            base == WebSkinQuality.UNKNOWN || base == WebSkinQuality.UNAVAILABLE -> base
            link == WebSkinLink.OFFLINE -> WebSkinQuality.UNKNOWN
            source == BranoRelDataSource.UNKNOWN -> WebSkinQuality.UNKNOWN
            link == WebSkinLink.STALE -> WebSkinQuality.STALE
            source == BranoRelDataSource.SIMULATED -> WebSkinQuality.SIMULATED
            else -> base
        }

        /**
         * Only unknown and unavailable hide the value; stale, simulated, estimated and real keep
         * it.
         */
        private fun WebSkinQuality.hasValue(): Boolean =
            this != WebSkinQuality.UNKNOWN && this != WebSkinQuality.UNAVAILABLE

        private fun signal(value: JsonPrimitive?, unit: String, quality: WebSkinQuality): JsonObject =
            buildJsonObject {
                // The value key is always written, as an explicit null when absent, so every
                // signal object has the same three keys.
                put("value", value ?: JsonNull)
                put("unit", unit)
                put("quality", quality.wire)
            }
    }
}
