/*
 * Reads live telemetry, powertrain, drive mode, trips, battery, clock and body state from vehicle
 * device classes loaded by reflection, turning each absent class or failed call into null rather
 * than an exception. At construction every device is opened once through its static
 * getInstance(Context). The public read methods then query those handles, trying lists of
 * candidate getter names and device constants with numeric fallbacks. They pass the raw values to
 * decoders such as BodySignalDecoder, BatteryPack and TripMileage. Body, battery, trip and clock
 * reads share a 400 ms cache stamped with elapsedRealtime, and probe dumps every readable getter
 * plus the derived values.
 */
package app.branorel.central.byd

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * Façade sobre os devices BYD.
 *
 * Todos os acessos usam reflexão ([DeviceHandle]); cada device ausente vira `null`
 * e leituras falham para `null` por campo, sem derrubar as demais.
 */
class CarApi(context: Context) {

    companion object {
        private const val TAG = "CarApi"

        /** Códigos de modo de operação da BYD. */
        private const val ECONOMY_CODE = 1  // ENERGY_OPERATION_ECONOMY
        /**
         * Used by readDriveMode only when the energy device is absent or does not expose the
         * matching ENERGY_OPERATION_* constant.
         */
        private const val SPORT_CODE = 2    // ENERGY_OPERATION_SPORT

        // Fallbacks de constantes BYD — só usados se o lookup via [DeviceHandle.constInt]
        // não responder.
        private const val ECO_ON_FALLBACK = 1          // INDICATOR_ON
        /**
         * Each fallback stands in for a constInt lookup that returned null, either because the
         * device failed to open or because its class lacks the named constant.
         */
        private const val LIGHT_ON_FALLBACK = 1        // LIGHT_ON
        private const val LIGHT_OFF_FALLBACK = 0       // LIGHT_OFF
        private const val BELT_LOCK_FALLBACK = 1       // SAFETY_BELT_STATE_LOCK
        private const val BELT_UNLOCK_FALLBACK = 0     // SAFETY_BELT_STATE_UNLOCK
        private const val TYRE_NORMAL_FALLBACK = 0     // TYRE_PRESSURE_STATE_NORMAL
        private const val TYRE_HIGH_FALLBACK = 1       // TYRE_PRESSURE_STATE_OVERPRESSURE
        private const val TYRE_LOW_FALLBACK = 2        // TYRE_PRESSURE_STATE_UNDERPRESSURE

        /** Feature das setas no device de luz. */
        private const val TURN_SIGNAL_LIGHT_FEATURE = 950009900  // LIGHT_TURN_SIGNAL_LIGHT
        /**
         * Lives in the companion, so the body-code log line is written once per process and shared
         * by every CarApi instance, not once per instance.
         */
        private var loggedBodyCodes = false

        /** IDs de temperatura da bateria no device statistic. */
        private const val STAT_LOWEST_BATTERY_TEMP = 1148190736
        private const val STAT_HIGHEST_BATTERY_TEMP = 1148190752
        private const val STAT_AVERAGE_BATTERY_TEMP = 1148190776

        /** Janela de validade das leituras caras. */
        private const val BODY_CACHE_MS = 400L

        /** Estado bruto ainda não amostrado (o bruto real pode ser null). */
        private val UNLOGGED_TURN = Int.MIN_VALUE

        /** RPM plausível: ralenti a redline. */
        private const val ENGINE_RPM_MIN = 300.0
        /**
         * Both bounds are inclusive in readRealEngineRpm; a 0 from a stopped engine or a value
         * above 7500 is skipped, not returned.
         */
        private const val ENGINE_RPM_MAX = 7500.0

        /** Cilindrada plausível em litros. */
        private const val DISPL_MIN = 0.5
        /**
         * Inclusive litre range; a displacement of 0.0 or 12.0 falls outside it and counts as no
         * engine.
         */
        private const val DISPL_MAX = 8.0

        // ===== Nomes tentados em runtime =====
        // O primeiro que responder vence; os ausentes no firmware são inofensivos e o campo fica null.

        /** RPM real do motor. */
        private val ENGINE_RPM_CANDIDATES = listOf(
            "getEngineSpeed", "getEngineRPM", "getEngineRpm", "getEngineRotateSpeed",
            "getEngineRotationSpeed", "getRpm",
        )

        /** Potência instantânea do motor. */
        private val ENGINE_POWER_CANDIDATES = listOf(
            "getEnginePower", "getEnginePowerValue", "getMotorPower", "getPower",
        )

        /** Unidade de potência informada pelo carro. */
        private val POWER_UNIT_CANDIDATES = listOf(
            "getTotalElecConPhmUnit",
            "getTotalElecConPHMUnit", "getEnginePowerUnit", "getPowerUnit",
        )

        /** Fallbacks de potência instantânea. */
        private val POWER_CANDIDATES = listOf(
            "getPower", "getMotorPower", "getInstantPower", "getCurrentPower",
            "getDrivePower", "getOutputPower", "getPowerValue",
        )

        /**
         * Tried in order by readGearReal; the first name that yields any number wins, even 0.
         */
        private val GEAR_CANDIDATES = listOf(
            "getGear", "getCurrentGear", "getGearPosition", "getShiftPosition",
            "getGearboxStatus", "getGearLevel",
        )

        /**
         * readOperationMode tries these names on energy, gearbox, bodywork, statistic and speed in
         * that order, so an earlier device overrides later ones.
         */
        private val DRIVE_MODE_CANDIDATES = listOf(
            "getOperationMode", "getDriveMode", "getDrivingMode", "getSportMode",
        )

        /**
         * Consumed by readFirstNumber; the first responding name ends the search and the range
         * check runs afterwards, so an out-of-range hit yields null instead of trying the next
         * name.
         */
        private val ELEC_RANGE_CANDIDATES = listOf(
            "getElecDrivingRangeValue", "getElecDrivingRange", "getDrivingRange",
            "getRemainingRange", "getRangeValue",
        )

        private val BATTERY_PERCENT_CANDIDATES = listOf(
            "getElecPercentageValue", "getElecPercentage", "getBatteryPercentage",
            "getSocValue", "getSoc",
        )

        /**
         * readOdometerKm accepts up to 2,000,000 km, so a reading of 2,500,000 becomes null.
         */
        private val ODOMETER_CANDIDATES = listOf(
            "getTotalMileageValue", "getTotalMileage", "getOdometer",
            "getTotalOdometer", "getMileage",
        )
    }

    /**
     * Must be declared before the device fields: their initializers call open, which passes ctx to
     * getInstance, and a later declaration would still be null at that point.
     */
    private val ctx = BydPermissionContext(context.applicationContext)

    /**
     * Primeira falha de instanciação (`device: tipo`) — só falha de classe/instância
     * ausente; falha por campo não entra aqui.
     */
    var lastError: String? = null
        /**
         * The null initializer runs before the device fields, so errors recorded by open survive;
         * moving this property below them would reset it. Only open writes it, during
         * construction.
         */
        private set

    /**
     * Instancia todos os devices conhecidos. Falhas por device vão para o log.
     */
    private val speed = open("android.hardware.bydauto.speed.BYDAutoSpeedDevice")
    /**
     * Devices open in declaration order, starting with speed, so lastError names the earliest
     * device in this list that threw.
     */
    private val energy = open("android.hardware.bydauto.energy.BYDAutoEnergyDevice")
    private val gearbox = open("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice")
    private val engine = open("android.hardware.bydauto.engine.BYDAutoEngineDevice")
    private val bodywork = open("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice")
    private val statistic = open("android.hardware.bydauto.statistic.BYDAutoStatisticDevice")
    private val instrument = open("android.hardware.bydauto.instrument.BYDAutoInstrumentDevice")
    private val time = open("android.hardware.bydauto.time.BYDAutoTimeDevice")
    private val ota = open("android.hardware.bydauto.ota.BYDAutoOtaDevice")
    private val light = open("android.hardware.bydauto.light.BYDAutoLightDevice")
    private val tyre = open("android.hardware.bydauto.tyre.BYDAutoTyreDevice")
    private val safetyBelt = open("android.hardware.bydauto.safetybelt.BYDAutoSafetyBeltDevice")

    /** Cache por instante da última leitura — reusadas no mesmo ciclo entre campos. */
    private var batteryCache: Pair<Long, BatteryPackReading>? = null
    /**
     * Each of these caches holds the timestamp of the read and its result; a hit needs 0 <= now -
     * stamp < BODY_CACHE_MS, e.g. stamp 1000 serves now 1399 but not 1400 or 999.
     */
    private var bodyCache: Pair<Long, VehicleBody>? = null
    /**
     * A null clock is cached too, so a missing time device is not queried again within the window.
     */
    private var clockCache: Pair<Long, String?>? = null
    /**
     * First is trip A, second trip B, as returned by readTrips.
     */
    private var tripCache: Pair<Long, Pair<Float?, Float?>>? = null

    /** Último bruto das setas já logado. */
    private var loggedTurnRaw: Int? = UNLOGGED_TURN

    // ===== Instanciação =====

    private fun open(className: String): DeviceHandle? {
        // getInstance is invoked statically (null receiver) with the permission context, and any
        // Throwable, including a missing class or method, turns into null and a log line.
        return try {
            val cls = Class.forName(className)
            // A null instance returns null without setting lastError, so lastError reflects only
            // thrown failures.
            val instance = cls.getMethod("getInstance", Context::class.java).invoke(null, ctx)
                ?: return null
            // The handle name is the class's simple name, e.g. BYDAutoSpeedDevice, reused as the
            // device column in probe output.
            DeviceHandle(className.substringAfterLast('.'), cls, instance)
        } catch (t: Throwable) {
            // Only the first failure is kept; later ones go to the log alone.
            if (lastError == null) lastError = "${className.substringAfterLast('.')}: ${t.javaClass.simpleName}"
            Log.d(TAG, "device indisponível: $className (${t.message})")
            null
        }
    }

    /** true se o device de velocidade instanciou. */
    val speedAvailable: Boolean get() = speed != null

    // ===== Telemetria em tempo real =====

    /**
     * Lê velocidade, aceleração e frenagem num pacote só. Retorna null se a HAL
     * não devolver velocidade.
     */
    fun readSpeed(): CarSample? {
        // No speed device or no current speed gives null, while missing pedal readings default to
        // 0.
        val dev = speed ?: return null
        val speedKmh = dev.callNumber("getCurrentSpeed") ?: return null
        // Pedais vêm em 0..100; normaliza para 0..1.
        val accel = (dev.callNumber("getAccelerateDeepness") ?: 0.0).toFloat() / 100f
        val brake = (dev.callNumber("getBrakeDeepness") ?: 0.0).toFloat() / 100f
        // Example clamps: a speed of -2 becomes 0, a pedal of 45 becomes 0.45 and one of 150
        // becomes 1.0.
        return CarSample(
            speedKmh = speedKmh.toFloat().coerceAtLeast(0f),
            throttle = accel.coerceIn(0f, 1f),
            brake = brake.coerceIn(0f, 1f),
        )
    }

    // ===== Powertrain =====

    /**
     * Classifica a propulsão do carro:
     * - **PURE_EV**: `engineCode` ausente/vazio/"null" E `engineDisplacement` fora de 0.5–8 L.
     * - **HAS_COMBUSTION**: `engineCode` presente OU `engineDisplacement` plausível.
     *
     * Cacheado via `lazy`.
     */
    val powertrain: Powertrain by lazy { classifyPowertrain() }

    private fun classifyPowertrain(): Powertrain {
        // Without an engine device the car is treated as pure EV.
        val dev = engine ?: return Powertrain.PURE_EV
        val code = dev.callString("getEngineCode")
        val displ = dev.callNumber("getEngineDisplacement")
        // Null, blank and the literal string "null" in any case all count as an absent code.
        val codePresent = !code.isNullOrBlank() && !code.equals("null", ignoreCase = true)
        // Example: displacement 1.5 with no code still gives HAS_COMBUSTION; 0.0 with a blank code
        // gives PURE_EV.
        val displPlausible = displ != null && displ in DISPL_MIN..DISPL_MAX
        val pureEv = !codePresent && !displPlausible
        val p = when {
            pureEv -> Powertrain.PURE_EV
            codePresent || displPlausible -> Powertrain.HAS_COMBUSTION
            else -> Powertrain.UNKNOWN
        }
        // Runs at most once per instance because powertrain is lazy, so this log appears once.
        Log.d(TAG, "powertrain=$p (code=$code, displ=$displ)")
        return p
    }

    /** Rótulo curto do powertrain para HUD/debug. */
    fun powertrainLabel(): String = when (powertrain) {
        Powertrain.PURE_EV -> "BEV (RPM virtual)"
        Powertrain.HAS_COMBUSTION -> "Combustão/Híbrido"
        Powertrain.UNKNOWN -> "Indefinido"
    }

    /**
     * RPM real do motor. Retorna null se o powertrain detectado for PURE_EV ou se
     * nenhum candidato devolver um valor plausível.
     */
    fun readRealEngineRpm(): Float? {
        // Reads the lazy powertrain, so the first call may trigger classification and its engine
        // queries.
        if (powertrain == Powertrain.PURE_EV) return null
        val dev = engine ?: return null
        // An implausible value moves on to the next candidate rather than ending the search:
        // getEngineSpeed returning 0 while getEngineRPM returns 850 yields 850.
        for (m in ENGINE_RPM_CANDIDATES) {
            // rejeita valor fisicamente implausivel
            val v = dev.callNumber(m)
            if (v != null && v in ENGINE_RPM_MIN..ENGINE_RPM_MAX) return v.toFloat()
        }
        return null
    }

    /**
     * Potência instantânea bruta do primeiro candidato presente neste firmware.
     * Ordem: candidatos do engine → `getPowerGenerationValue` (energy) → candidatos em
     * energy/statistic. Null se nenhum responder.
     */
    fun readEnginePowerRaw(): Float? {
        // On the engine device a name is called only when has(m) is true, and unlike the later
        // steps a zero reading here is accepted and returned.
        engine?.let { e ->
            for (m in ENGINE_POWER_CANDIDATES) if (e.has(m)) e.callNumber(m)?.let { return it.toFloat() }
        }

        // Zero não conta como leitura válida.
        energy?.callNumber("getPowerGenerationValue")?.takeIf { it != 0.0 }?.let { return it.toFloat() }

        // Último recurso: varre os candidatos genéricos em energy e statistic.
        for (m in POWER_CANDIDATES) {
            // Names form the outer loop, so statistic's getPower beats energy's getMotorPower when
            // energy has no nonzero getPower; zero answers are skipped on both devices.
            energy?.callNumber(m)?.takeIf { it != 0.0 }?.let { return it.toFloat() }
            statistic?.callNumber(m)?.takeIf { it != 0.0 }?.let { return it.toFloat() }
        }
        return null
    }

    /**
     * true se a unidade de potência informada é CV (código 3). Consulta o primeiro
     * candidato que responder; sem resposta assume kW.
     */
    fun isPowerUnitHp(): Boolean {
        // Devices are tried as statistic, energy, engine, and the first number found decides: 3.0
        // gives true, 1 gives false, with no further lookups.
        for (dev in listOfNotNull(statistic, energy, engine)) {
            for (m in POWER_UNIT_CANDIDATES) {
                if (dev.has(m)) {
                    val v = dev.callNumber(m)?.toInt()
                    if (v != null) return v == 3
                }
            }
        }
        // Also reached when every device is absent or none answers.
        return false
    }

    /** Marcha bruta do gearbox, do primeiro candidato que responder. */
    fun readGearReal(): Int? {
        val dev = gearbox ?: return null
        // The value is truncated to Int, so a reading of 3.7 becomes 3.
        for (m in GEAR_CANDIDATES) dev.callNumber(m)?.let { return it.toInt() }
        return null
    }

    /**
     * Posição de marcha via `getCurrentGear`, com fallback em [readGearReal].
     * Null sem device ou sem leitura.
     */
    fun readGearPosition(): GearPosition? {
        val dev = gearbox ?: return null
        // getCurrentGear is tried directly first; if it gives null, readGearReal walks the full
        // candidate list, and the resulting code goes to GearPosition.fromCode.
        val code = dev.callNumber("getCurrentGear")?.toInt() ?: readGearReal() ?: return null
        return GearPosition.fromCode(code)
    }

    /** Modo de operação bruto do primeiro device vivo que responder. */
    fun readOperationMode(): Int? {
        // Only names the device reports via has are called; device order decides which mode wins
        // when several respond.
        for (dev in listOfNotNull(energy, gearbox, bodywork, statistic, speed)) {
            for (m in DRIVE_MODE_CANDIDATES) {
                if (dev.has(m)) dev.callNumber(m)?.let { return it.toInt() }
            }
        }
        return null
    }

    /**
     * Modo de condução agregado via [DriveModeResolver], combinado com o indicador ECO
     * (`BYDAutoInstrumentDevice.getECOIndicatorState`). Null quando nenhum device devolve modo.
     */
    fun readDriveMode(): DriveMode? {
        val mode = readOperationMode() ?: return null
        // Sport and economy codes come from the energy device's constants when exposed, otherwise
        // from the companion values 2 and 1.
        val sport = energy?.constInt("ENERGY_OPERATION_SPORT") ?: SPORT_CODE
        val economy = energy?.constInt("ENERGY_OPERATION_ECONOMY") ?: ECONOMY_CODE
        // The ECO "on" code is looked up under two constant names before falling back to 1.
        val ecoOn = instrument?.constInt("INSTRUMENT_INDICATOR_ON")
            ?: instrument?.constInt("INDICATOR_ON") ?: ECO_ON_FALLBACK
        // The ECO state may be null (no instrument or no reading) and is passed to
        // DriveModeResolver as is.
        val eco = instrument?.callNumber("getECOIndicatorState")?.toInt()
        return DriveModeResolver.resolve(mode, eco, sport, economy, ecoOn)
    }

    // ===== Viagens =====

    /**
     * Viagens A e B (cache curto, mesmo padrão da bateria). Unidade por leitura: instrument →
     * statistic (ver [TripMileage]).
     */
    fun readTrips(nowMs: Long = SystemClock.elapsedRealtime()): Pair<Float?, Float?> {
        // Same 400 ms window as the body cache; a negative difference, e.g. an older nowMs passed
        // in, misses and re-reads.
        tripCache?.let { (t, v) -> if (nowMs - t in 0 until BODY_CACHE_MS) return v }
        // The mileage unit prefers the instrument device and falls back to statistic when the
        // instrument is missing or returns null.
        val unit = instrument?.callNumber("getMileageUnit")?.toInt()
            ?: statistic?.callNumber("getMileageUnit")?.toInt()
        // Trip A is getMileageNumber with index 0 and trip B with index 1; both share the one unit
        // read above.
        val tripA = TripMileage.kilometers(statistic?.callDouble("getMileageNumber", 0), unit)
        val tripB = TripMileage.kilometers(statistic?.callDouble("getMileageNumber", 1), unit)
        // Stores the pair with nowMs so calls within the window reuse it.
        return (tripA to tripB).also { tripCache = nowMs to it }
    }

    // ===== Bateria =====

    /**
     * Saúde, tensão mínima/máxima das células (statistic) e tensão auxiliar (ota), com
     * cache curto. [BatteryPack] converte os brutos.
     */
    fun readBatteryPack(nowMs: Long = SystemClock.elapsedRealtime()): BatteryPackReading {
        // Health and cell voltages come from statistic features and the auxiliary voltage from the
        // ota device; BatteryPack receives the raw values, nulls included.
        batteryCache?.let { (t, v) -> if (nowMs - t in 0 until BODY_CACHE_MS) return v }
        return BatteryPackReading(
            healthPercent = BatteryPack.healthPercent(statisticFeature("STATISTIC_BATTERY_HEALTHY_INDEX", 1145045032)),
            cellMinVolts = BatteryPack.cellVolts(statisticFeature("STATISTIC_LOWEST_BATTERY_VOLTAGE", 1147142160)),
            cellMaxVolts = BatteryPack.cellVolts(statisticFeature("STATISTIC_HIGHEST_BATTERY_VOLTAGE", 1147142192)),
            auxVolts = BatteryPack.auxVolts(ota?.callNumber("getBatteryPowerVoltage")),
        ).also { batteryCache = nowMs to it }
    }

    /**
     * The feature id is the device's named constant when it exposes one, otherwise the given
     * number; with no statistic device the result is null.
     */
    private fun statisticFeature(name: String, fallback: Int): Int? =
        statistic?.callFeatureIntValue(statistic.constInt(name) ?: fallback)

    // ===== Relógio =====

    /** Relógio do `BYDAutoTimeDevice`, formatado por [formatCarClock]. */
    fun readClock(nowMs: Long = SystemClock.elapsedRealtime()): String? {
        clockCache?.let { (t, v) -> if (nowMs - t in 0 until BODY_CACHE_MS) return v }
        // getTime is read as an int array and handed straight to formatCarClock, whose result,
        // null included, is cached with nowMs.
        return formatCarClock(time?.callIntArray("getTime")).also { clockCache = nowMs to it }
    }

    // ===== Computador de bordo (autonomia, bateria, odômetro) =====

    /** Autonomia elétrica restante em km, ou null se nenhum candidato responder. */
    fun readElecRangeKm(): Float? =
        readFirstNumber(ELEC_RANGE_CANDIDATES)?.takeIf { it in 0f..2000f }

    /** Nível da bateria em 0–100 %, ou null se nenhum candidato responder. */
    fun readBatteryPercent(): Float? =
        readFirstNumber(BATTERY_PERCENT_CANDIDATES)?.takeIf { it in 0f..100f }

    /** Odômetro total em km, ou null se nenhum candidato responder. */
    fun readOdometerKm(): Float? =
        readFirstNumber(ODOMETER_CANDIDATES)?.takeIf { it in 0f..2_000_000f }

    // ===== Estado da carroceria =====

    /** Amostra da carroceria (cache curto). */
    fun readBody(nowMs: Long = SystemClock.elapsedRealtime()): VehicleBody {
        // The whole VehicleBody is cached, so doors, lamps, belts, tyres and parking brake refresh
        // together at most once per 400 ms.
        bodyCache?.let { (t, v) -> if (nowMs - t in 0 until BODY_CACHE_MS) return v }
        return sampleBody().also { bodyCache = nowMs to it }
    }

    private fun sampleBody(): VehicleBody {
        // Portas lidas via BodySignalDecoder.
        val open = bodywork?.constInt("BODYWORK_STATE_OPEN")
        val closed = bodywork?.constInt("BODYWORK_STATE_CLOSED")
        val doors = readDoors(open, closed)

        // Luzes por área, já com as setas da feature do device de luz.
        val lamps = readLamps()

        // Cintos via BodySignalDecoder.fastened.
        val belts = readBelts()

        // Pressão via BodySignalDecoder.pressureKpa/pressureState.
        val tyres = readTyres()
        // The park codes are looked up here and again below the same way, so the log shows the
        // codes the decoder receives.
        if (!loggedBodyCodes) {  // 1x por processo: códigos reais do carro
            loggedBodyCodes = true
            val parkValidCode = parkValidCode()
            val parkInvalidCode = parkInvalidCode()
            Log.d(TAG, "body codes doorOpen=$open doorClosed=$closed parkValid=$parkValidCode parkInvalid=$parkInvalidCode")
        }

        // Freio de mão: bruto do gearbox confrontado com os códigos VALID/INVALID.
        val parkingBrake = BodySignalDecoder.engaged(
            gearbox?.callNumber("getParkBrakeSwitch")?.toInt(),
            parkValidCode(),
            parkInvalidCode(),
        )
        // Missing lamp or belt keys give null, and a missing tyre entry becomes a default
        // TyreReading; fogLights merges front and rear fog through eitherOn.
        return VehicleBody(
            doors = doors,
            turnLeft = lamps["turnLeft"],
            turnRight = lamps["turnRight"],
            lowBeam = lamps["lowBeam"],
            highBeam = lamps["highBeam"],
            fogLights = BodySignalDecoder.eitherOn(lamps["frontFog"], lamps["rearFog"]),
            parkingBrake = parkingBrake,
            seatbeltFastened = belts["driver"],
            passengerSeatbeltFastened = belts["passenger"],
            tyreFrontLeft = tyres["frontLeft"] ?: TyreReading(),
            tyreFrontRight = tyres["frontRight"] ?: TyreReading(),
            tyreRearLeft = tyres["rearLeft"] ?: TyreReading(),
            tyreRearRight = tyres["rearRight"] ?: TyreReading(),
        )
    }

    /** Portas, uma leitura por área de [DOOR_AREAS]. */
    private fun readDoors(openCode: Int?, closedCode: Int?): app.branorel.central.byd.DoorStates {
        // Each area label in DOOR_AREAS becomes a map key; only the six labels below are read
        // back, and any of them not produced gives null.
        val dev = bodywork
        val states = DOOR_AREAS.associate { area ->
            val raw = dev?.callInt("getDoorState", dev.areaCode(area))
            area.label to BodySignalDecoder.openState(raw, openCode, closedCode)
        }
        return app.branorel.central.byd.DoorStates(
            frontLeft = states["frontLeft"],
            frontRight = states["frontRight"],
            rearLeft = states["rearLeft"],
            rearRight = states["rearRight"],
            hood = states["hood"],
            trunk = states["trunk"],
        )
    }

    /** Luzes por área de [LIGHT_AREAS], mais as setas pela feature do device de luz. */
    private fun readLamps(): Map<String, Boolean?> {
        // Missing LIGHT_ON and LIGHT_OFF constants fall back to 1 and 0.
        val on = light?.constInt("LIGHT_ON") ?: LIGHT_ON_FALLBACK
        val off = light?.constInt("LIGHT_OFF") ?: LIGHT_OFF_FALLBACK
        val dev = light
        val lamps = LIGHT_AREAS.associate { area ->
            val raw = dev?.callInt("getLightStatus", dev.areaCode(area))
            area.label to BodySignalDecoder.lamp(raw, on, off)
        }
        // Both turn signals come from one feature value, split into left and right by
        // turnSignalLamps.
        val signalFeature = dev?.callFeatureIntValue(TURN_SIGNAL_LIGHT_FEATURE)
        val turn = BodySignalDecoder.turnSignalLamps(signalFeature)
        logTurnFeature(signalFeature, turn)
        // When decoding gives null, the lamp map keeps whatever the area loop produced under the
        // turn keys.
        if (turn == null) return lamps
        // In Map plus, the right-hand entries replace any turnLeft and turnRight from the area
        // loop.
        return lamps + mapOf("turnLeft" to turn.left, "turnRight" to turn.right)
    }

    /** Loga a feature das setas só quando o bruto muda. */
    private fun logTurnFeature(raw: Int?, lamps: TurnLamps?) {
        // Compares with the last raw value logged, null included, so a steady signal logs once and
        // each change logs again.
        if (raw == loggedTurnRaw) return
        loggedTurnRaw = raw
        Log.d(TAG, "setas feature=$raw left=${lamps?.left} right=${lamps?.right}")
    }

    /** Cintos, uma leitura por área de [BELT_AREAS]. */
    private fun readBelts(): Map<String, Boolean?> {
        val fastened = safetyBelt?.constInt("SAFETY_BELT_STATE_LOCK") ?: BELT_LOCK_FALLBACK
        val unfastened = safetyBelt?.constInt("SAFETY_BELT_STATE_UNLOCK") ?: BELT_UNLOCK_FALLBACK
        val dev = safetyBelt
        // sampleBody reads back only the driver and passenger keys.
        return BELT_AREAS.associate { area ->
            val raw = dev?.callInt("getSafetyBeltStatus", dev.areaCode(area))
            area.label to BodySignalDecoder.fastened(raw, fastened, unfastened)
        }
    }

    /** Pressão e estado por roda, uma leitura por área de [TYRE_AREAS]. O estado usa as
     *  constantes `TYRE_PRESSURE_STATE_*` do device e cai nos fallbacks se ele não as expuser. */
    private fun readTyres(): Map<String, TyreReading> {
        val normal = tyre?.constInt("TYRE_PRESSURE_STATE_NORMAL") ?: TYRE_NORMAL_FALLBACK
        val over = tyre?.constInt("TYRE_PRESSURE_STATE_OVERPRESSURE") ?: TYRE_HIGH_FALLBACK
        val under = tyre?.constInt("TYRE_PRESSURE_STATE_UNDERPRESSURE") ?: TYRE_LOW_FALLBACK
        val dev = tyre
        return TYRE_AREAS.associate { area ->
            val code = dev?.areaCode(area) ?: area.fallback
            val rawKpa = dev?.callInt("getTyrePressureValue", code)
            val rawState = dev?.callInt("getTyrePressureState", code)
            area.label to TyreReading(
                pressureKpa = BodySignalDecoder.pressureKpa(rawKpa),
                state = BodySignalDecoder.pressureState(rawState, normal, over, under),
            )
        }
    }

    /** Código "freio de mão válido"; tenta as duas grafias da constante. */
    private fun parkValidCode(): Int? =
        gearbox?.constInt("GEARBOX_PARK_BREAK_SWITCH_VALID")
            ?: gearbox?.constInt("GEARBOX_PARK_BRAKE_SWITCH_VALID")

    /**
     * Both spellings, BREAK and BRAKE, are tried; the result is null if the gearbox is missing or
     * exposes neither.
     */
    private fun parkInvalidCode(): Int? =
        gearbox?.constInt("GEARBOX_PARK_BREAK_SWITCH_INVALID")
            ?: gearbox?.constInt("GEARBOX_PARK_BRAKE_SWITCH_INVALID")

    /** Tenta cada nome em cada device vivo até um responder. */
    private fun readFirstNumber(names: List<String>): Float? {
        // Device order energy, statistic, speed, bodywork, gearbox sets the priority; within each
        // device names go in list order, and only methods reported by has are called.
        val devices = listOfNotNull(energy, statistic, speed, bodywork, gearbox)
        for (dev in devices) {
            for (m in names) {
                if (dev.has(m)) dev.callNumber(m)?.let { return it.toFloat() }
            }
        }
        return null
    }

    /**
     * Temperatura média do pack em °C. Offset +40: bruto 0..120 = -40..80 °C;
     * fora disso, null.
     */
    fun readBatteryTemperatureC(): Float? {
        // Example: raw 65 gives 25 °C and raw 0 gives -40 °C, while raw 121 or -1 gives null; a
        // missing device or reading returns null early.
        val raw = statistic?.callFeatureIntValue(STAT_AVERAGE_BATTERY_TEMP) ?: return null
        return (raw - 40).takeIf { raw in 0..120 }?.toFloat()
    }

    // ===== Probe / descoberta =====

    /**
     * Varre todos os métodos sem argumento (`get*`) dos devices instanciados e
     * retorna os valores brutos. Métodos que lançam são ignorados. Depois acrescenta
     * as leituras por área e os valores derivados.
     */
    fun probe(): List<ProbeEntry> {
        // All twelve handles are listed, and absent devices drop out through listOfNotNull.
        val active = listOfNotNull(
            speed, energy, gearbox, engine, bodywork, statistic,
            instrument, time, ota, light, tyre, safetyBelt,
        )
        val out = mutableListOf<ProbeEntry>()
        for (dev in active) {
            // cls.methods lists public methods, inherited ones included; only zero-argument get*
            // methods with a primitive or String return type are invoked.
            for (m in dev.cls.methods) {
                if (m.parameterCount != 0 || !m.name.startsWith("get")) continue
                if (!isReadableType(m.returnType)) continue
                val value = try {
                    m.invoke(dev.instance)
                } catch (t: Throwable) {
                    // A throwing getter is dropped silently, so its row is missing rather than
                    // marked as failed.
                    continue
                }
                out.add(ProbeEntry(dev.simpleName, m.name + "()", value?.toString() ?: "null"))
            }
        }
        // Sorted by device then method before the extra rows are added, so everything appended
        // later stays at the end in insertion order.
        out.sortWith(compareBy({ it.device }, { it.method }))

        appendAreaProbe(out, bodywork, "getDoorState", DOOR_AREAS)
        appendAreaProbe(out, light, "getLightStatus", LIGHT_AREAS)
        // The turn-signal feature gets its own row because it is read by feature id, not by a get*
        // method.
        val turnFeature = light?.callFeatureIntValue(TURN_SIGNAL_LIGHT_FEATURE)
        out.add(ProbeEntry("BYDAutoLightDevice", "get(LIGHT_TURN_SIGNAL_LIGHT)", turnFeature?.toString() ?: "null"))
        appendAreaProbe(out, tyre, "getTyrePressureValue", TYRE_AREAS)
        appendAreaProbe(out, tyre, "getTyrePressureState", TYRE_AREAS)
        appendAreaProbe(out, safetyBelt, "getSafetyBeltStatus", BELT_AREAS)
        // Valores derivados da carroceria.
        val b = readBody()
        // readBody, readTrips, readClock and readBatteryPack go through their caches, so probe may
        // show values up to 400 ms old and also refreshes those caches.
        val trips = readTrips()
        out += ProbeEntry("VehicleBody", "doorOpen", b.doorOpen.toString())
        out += ProbeEntry("VehicleBody", "parkingBrake", b.parkingBrake.toString())
        out += ProbeEntry("VehicleBody", "seatbeltFastened", b.seatbeltFastened.toString())
        out += ProbeEntry("VehicleBody", "tyreFrontLeftKpa", b.tyreFrontLeft.pressureKpa.toString())
        out += ProbeEntry("VehicleBody", "tyreFrontRightKpa", b.tyreFrontRight.pressureKpa.toString())
        out += ProbeEntry("VehicleBody", "tyreRearLeftKpa", b.tyreRearLeft.pressureKpa.toString())
        out += ProbeEntry("VehicleBody", "tyreRearRightKpa", b.tyreRearRight.pressureKpa.toString())
        // Viagens.
        out += ProbeEntry("BYDAutoStatisticDevice", "getMileageNumber(tripA)", trips.first.toString())
        out += ProbeEntry("BYDAutoStatisticDevice", "getMileageNumber(tripB)", trips.second.toString())
        // Indicador ECO.
        val ecoState = instrument?.callNumber("getECOIndicatorState")?.toInt()
        // Shows "null" when the instrument device is absent or returns nothing.
        out += ProbeEntry("BYDAutoInstrumentDevice", "getECOIndicatorState()", ecoState.toString())
        // Relógio + bateria.
        out += ProbeEntry("BYDAutoTimeDevice", "clock", readClock() ?: "null")
        val bp = readBatteryPack()
        out += ProbeEntry("BYDAutoStatisticDevice", "batteryHealth%", bp.healthPercent.toString())
        out += ProbeEntry("BYDAutoStatisticDevice", "cellMinV", bp.cellMinVolts.toString())
        out += ProbeEntry("BYDAutoStatisticDevice", "cellMaxV", bp.cellMaxVolts.toString())
        out += ProbeEntry("BYDAutoOtaDevice", "getBatteryPowerVoltage()", bp.auxVolts.toString())
        return out
    }

    /** Uma linha por área; device ausente vira uma linha única. */
    private fun appendAreaProbe(out: MutableList<ProbeEntry>, dev: DeviceHandle?, method: String, areas: List<HalArea>) {
        // With no device the row is labelled by the method name, since there is no simple name.
        val simpleName = dev?.simpleName ?: method  // nome da linha quando o device é ausente
        if (dev == null) {
            out += ProbeEntry(simpleName, "$method()", "device ausente")
            return
        }
        for (area in areas) {
            // Uses areaCode directly, without the tyre reader's fallback code.
            val v = dev.callInt(method, dev.areaCode(area))
            out += ProbeEntry(dev.simpleName, "$method(${area.label})", v?.toString() ?: "null")
        }
    }

    /**
     * Only primitive types and String pass; boxed classes such as Integer differ from the
     * primitive classes, so getters returning them are skipped.
     */
    private fun isReadableType(t: Class<*>): Boolean =
        t == Int::class.javaPrimitiveType || t == Double::class.javaPrimitiveType ||
            t == Float::class.javaPrimitiveType || t == Long::class.javaPrimitiveType ||
            t == Short::class.javaPrimitiveType || t == Boolean::class.javaPrimitiveType ||
            t == Byte::class.javaPrimitiveType || t == String::class.java
}
