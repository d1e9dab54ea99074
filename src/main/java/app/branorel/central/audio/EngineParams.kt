/*
 * Holds the tuning values for a synthesized engine sound: rpm bands, kickdown and coast shift
 * rules, shift thresholds, rev response, load following, a simple power simulation, and the gear
 * ratios as a list. Instances are immutable. adaptedForVmax and adaptedForVehiclePower each return
 * a copy with only a few fields replaced, so callers can chain them on a parsed base. parse builds
 * an instance from a JSON string and fills every absent key with a fixed default. toJson writes
 * the fields back under the same snake_case keys, but the gear ratios survive that round trip only
 * when toJson is called without the gears argument.
 */
package app.branorel.central.audio

import app.branorel.central.telemetry.SimVehicleConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * 音エンジンの物理パラメータ群。
 *
 * 合成・変速ロジックは持たず、回転数域・変速・回転応答・負荷追従の設定値だけを保持する。
 * JSON との相互変換を持つ。
 */
data class EngineParams(
    // --- 回転数域 ---
    val idleRpm: Float,
    val redlineRpm: Float,
    val upshiftRpm: Float,
    val downshiftRpm: Float,
    // --- キックダウン ---
    val kickdownThrottle: Float,
    val kickdownIntentThrottle: Float,
    // キックダウン初期入力の上昇率 (thr/sec)。
    val kickdownIntentRate: Float,
    val kickdownReleaseThrottle: Float,
    val kickdownRecoveryDelayS: Float,
    val kickdownRecoveryMaxUpshifts: Int,
    val driverIntentReleaseS: Float,
    val upshiftMinThrottle: Float,
    val recoveryMinThrottle: Float,

    // --- コーストシフト ---
    val coastUpshiftEnabled: Boolean,
    val coastUpshiftDelayS: Float,
    val coastDownshiftEnabled: Boolean,
    val coastDownshiftDelayS: Float,
    val coastDownshiftRpm: Float,

    // --- シフトしきい値 ---
    val kickdownRedlineMarginRpm: Float,
    val forcedUpshiftMarginRpm: Float,
    val downshiftDemandThrottle: Float,
    val downshiftBrakeThreshold: Float,
    val downshiftRegenThresholdKw: Float,
    val downshiftPowerFraction: Float,

    // --- ブリップ / 変速動作 ---
    val revMatch: Boolean,
    val revMatchBoost: Float,
    val blipDecayS: Float,
    val blipUpS: Float,
    val shiftTimeS: Float,
    val shiftTorqueCut: Float,
    val shiftCutAttackS: Float,
    val shiftTorqueRecoveryS: Float,
    val shiftRpmDropS: Float,
    val shiftFlareRpm: Float,
    val shiftImpactLoad: Float,

    // --- 回転応答 ---
    val responsiveness: Float,
    val revGain: Float,
    val revCurve: Float,
    val revAttackS: Float,
    val revReleaseS: Float,
    val revLowSpeedKmh: Float,
    val revLowSpeedBoost: Float,
    val stationaryRevMaxRpm: Float,
    val stationaryRevSpeedKmh: Float,
    val revCruiseFrac: Float,

    // --- ギア比 ---
    val gearRatios: List<Float>,

    // --- 変速ロジック群 ---
    val dynShift: Boolean,
    val dynUpStretchRpm: Float,
    val dynUpEarlyRpm: Float,
    val dynRelaxDwellS: Float,
    val dynMinUpRpm: Float,
    val dynAccelRef: Float,

    // --- 負荷追従 制御群 ---
    val loadGain: Float,
    val loadGamma: Float,
    val signedPowerRefKw: Float,
    val signedRegenRefKw: Float,
    val coastOverrunStrength: Float,
    val shiftOverrunStrength: Float,
    val loadPowerRefKw: Float,

    // --- 電力シミュレーション ---
    val simMaxPowerKw: Float,
    val simCoastRegenKw: Float,
    val simBrakeRegenKw: Float,
    // 電力/駆動値の1次応答時間[s]。
    val simPowerResponseS: Float,

    val vmaxKmh: Float
) {
    // Never reports fewer than 1, so a list of zero ratios still counts as one gear. parse always
    // supplies at least six ratios, but the constructor accepts an empty list directly.
    val gearCount: Int get() = gearRatios.size.coerceAtLeast(1)

    /**
     * サンプル車と搭載車の最高速の比（各30km/h以上、比は0.5〜3.0に制限）でギア比をスケーリングする。
     */
    fun adaptedForVmax(sampleVmaxKmh: Float, vehicleVmaxKmh: Float): EngineParams {
        // Both speeds are floored at 30 before dividing, and the result is clamped, so a zero or
        // tiny vehicle speed cannot blow up the scale. Example: sample 200, vehicle 160 gives
        // 1.25. Sample 250, vehicle 40 gives 6.25, which is clamped to 3.0.
        val scale = (sampleVmaxKmh.coerceAtLeast(30f) / vehicleVmaxKmh.coerceAtLeast(30f)).coerceIn(0.5f, 3.0f)
        // Every ratio, the last one included, is multiplied by the same factor, so the gears keep
        // their relative spacing. Because topSpeedKmh divides by the last ratio, a scale of 1.25
        // turns a computed top speed of 200 into 160.
        val scaled = gearRatios.map { it * scale }
        // copy keeps every other field unchanged, including vmaxKmh, so that field still holds the
        // value it had before scaling.
        return copy(gearRatios = scaled)
    }

    /**
     * 車両の定格出力・回生値で電力の基準値を置き換える。
     */
    fun adaptedForVehiclePower(vehicle: SimVehicleConfig): EngineParams {
        // Only four fields change. Both signedRegenRefKw and simBrakeRegenKw take maxRegenKw.
        // simMaxPowerKw and loadPowerRefKw keep their previous values, even though
        // signedPowerRefKw now follows the vehicle.
        return copy(
            signedPowerRefKw = vehicle.peakPowerKw,
            signedRegenRefKw = vehicle.maxRegenKw,
            simCoastRegenKw = vehicle.coastRegenKw,
            simBrakeRegenKw = vehicle.maxRegenKw
        )
    }

    /** 最終段ギア比とレッドラインから求める最高速。ギア比が無い・0.01以下なら240。 */
    val topSpeedKmh: Float
        get() {
            // A null result here means the ratio list is empty.
            val last = gearRatios.lastOrNull()
            // Example: redline 7500 with the default last ratio 18 gives about 416.7. The 240
            // fallback covers an empty list and a last ratio that is zero or negative, so the
            // division never runs on those values.
            return if (last == null || last <= 0.01f) 240f else (redlineRpm / last)
        }

    /** JSON文字列へ変換する。gears指定時はギア比の代わりに段数と最高速を書き出す。 */
    fun toJson(gears: Pair<Int, Float>? = null): String {
        // Each key written here is the same key that parse reads, so output without gears parses
        // back to equal field values, apart from any float-to-text rounding in the JSON layer.
        val json = JSONObject().apply {
            put("idle_rpm", idleRpm)
            put("redline_rpm", redlineRpm)
            put("upshift_rpm", upshiftRpm)
            put("downshift_rpm", downshiftRpm)
            put("kickdown_throttle", kickdownThrottle)
            put("kickdown_intent_throttle", kickdownIntentThrottle)
            put("kickdown_intent_rate", kickdownIntentRate)
            put("kickdown_release_throttle", kickdownReleaseThrottle)
            put("kickdown_recovery_delay_s", kickdownRecoveryDelayS)
            // This is the only Int field. parse reads it back with optInt, not optFloat.
            put("kickdown_recovery_max_upshifts", kickdownRecoveryMaxUpshifts)
            put("driver_intent_release_s", driverIntentReleaseS)
            put("upshift_min_throttle", upshiftMinThrottle)
            put("recovery_min_throttle", recoveryMinThrottle)
            put("coast_upshift_enabled", coastUpshiftEnabled)
            put("coast_upshift_delay_s", coastUpshiftDelayS)
            put("coast_downshift_enabled", coastDownshiftEnabled)
            put("coast_downshift_delay_s", coastDownshiftDelayS)
            put("coast_downshift_rpm", coastDownshiftRpm)
            put("kickdown_redline_margin_rpm", kickdownRedlineMarginRpm)
            put("forced_upshift_margin_rpm", forcedUpshiftMarginRpm)
            put("downshift_demand_throttle", downshiftDemandThrottle)
            put("downshift_brake_threshold", downshiftBrakeThreshold)
            put("downshift_regen_threshold_kw", downshiftRegenThresholdKw)
            put("downshift_power_fraction", downshiftPowerFraction)
            put("rev_match", revMatch)
            put("rev_match_boost", revMatchBoost)
            put("blip_decay_s", blipDecayS)
            put("blip_up_s", blipUpS)
            put("shift_time_s", shiftTimeS)
            put("shift_torque_cut", shiftTorqueCut)
            put("shift_cut_attack_s", shiftCutAttackS)
            put("shift_torque_recovery_s", shiftTorqueRecoveryS)
            put("shift_rpm_drop_s", shiftRpmDropS)
            put("shift_flare_rpm", shiftFlareRpm)
            put("shift_impact_load", shiftImpactLoad)
            put("responsiveness", responsiveness)
            put("rev_gain", revGain)
            put("rev_curve", revCurve)
            put("rev_attack_s", revAttackS)
            put("rev_release_s", revReleaseS)
            put("rev_low_speed_kmh", revLowSpeedKmh)
            put("rev_low_speed_boost", revLowSpeedBoost)
            put("stationary_rev_max_rpm", stationaryRevMaxRpm)
            put("stationary_rev_speed_kmh", stationaryRevSpeedKmh)
            put("rev_cruise_frac", revCruiseFrac)
            put("dyn_shift", dynShift)
            put("dyn_up_stretch_rpm", dynUpStretchRpm)
            put("dyn_up_early_rpm", dynUpEarlyRpm)
            put("dyn_relax_dwell_s", dynRelaxDwellS)
            put("dyn_min_up_rpm", dynMinUpRpm)
            put("dyn_accel_ref", dynAccelRef)
            put("load_gain", loadGain)
            put("load_gamma", loadGamma)
            put("signed_power_ref_kw", signedPowerRefKw)
            put("signed_regen_ref_kw", signedRegenRefKw)
            put("coast_overrun_strength", coastOverrunStrength)
            put("shift_overrun_strength", shiftOverrunStrength)
            put("load_power_ref_kw", loadPowerRefKw)
            put("sim_max_power_kw", simMaxPowerKw)
            put("sim_coast_regen_kw", simCoastRegenKw)
            put("sim_brake_regen_kw", simBrakeRegenKw)
            put("sim_power_response_s", simPowerResponseS)
            put("vmax_kmh", vmaxKmh)
            // The first value of the pair is written as the count and the second as top_speed_kmh.
            // parse never reads the gears object, so JSON written this way parses back with the
            // six default ratios.
            if (gears != null) {
                put("gears", JSONObject().apply {
                    put("count", gears.first)
                    put("top_speed_kmh", gears.second)
                })
            } else {
                // gear_ratios is written only when gears is null. It is never written alongside
                // the gears object.
                put("gear_ratios", JSONArray().apply {
                    // Ratios are written in list order, first gear first. parse reads them back by
                    // index in that same order.
                    for (r in gearRatios) put(r)
                })
            }
        }
        // Without an indent argument, the JSON is produced as one compact line.
        return json.toString()
    }

    // parse lives here so a caller can get an instance from stored text without an existing one.
    companion object {
        /** JSON文字列を EngineParams に変換。欠損キーは既定値で補い、空文字や解析失敗時は null。 */
        fun parse(json: String): EngineParams? {
            // An empty or whitespace-only string returns null before any JSON parsing is
            // attempted.
            if (json.isBlank()) return null
            // The try wraps both JSONObject construction and every field read. Malformed text, a
            // top-level array, or any other Throwable gives null instead of an exception.
            return try {
                val o = JSONObject(json)
                val ratios = mutableListOf<Float>()
                // optJSONArray yields null both when the key is absent and when its value is not
                // an array.
                val arr = o.optJSONArray("gear_ratios")
                if (arr != null) {
                    // Entries that cannot be read as numbers become 0.0 rather than being skipped,
                    // so an array like ["a", 20] yields [0, 20]. If the last entry turns to 0,
                    // topSpeedKmh falls back to 240.
                    for (i in 0 until arr.length()) ratios.add(arr.optDouble(i, 0.0).toFloat())
                }
                // An absent key, a non-array value and an empty array all produce the same six
                // default ratios. A non-empty array is kept as read, even if some entries became
                // 0.
                if (ratios.isEmpty()) ratios.addAll(listOf(90f, 55f, 38f, 28f, 22f, 18f))
                // Each field falls back to the literal beside its key when that key is missing or
                // not numeric. signedPowerRefKw defaults to 0 and only gets a real value through
                // adaptedForVehiclePower or explicit JSON.
                EngineParams(
                    idleRpm = o.optFloat("idle_rpm", 750f),
                    redlineRpm = o.optFloat("redline_rpm", 7500f),
                    upshiftRpm = o.optFloat("upshift_rpm", 6500f),
                    downshiftRpm = o.optFloat("downshift_rpm", 2800f),
                    kickdownThrottle = o.optFloat("kickdown_throttle", 0.85f),
                    kickdownIntentThrottle = o.optFloat("kickdown_intent_throttle", 0.75f),
                    kickdownIntentRate = o.optFloat("kickdown_intent_rate", 2.0f),
                    kickdownReleaseThrottle = o.optFloat("kickdown_release_throttle", 0.65f),
                    kickdownRecoveryDelayS = o.optFloat("kickdown_recovery_delay_s", 0.45f),
                    kickdownRecoveryMaxUpshifts = o.optInt("kickdown_recovery_max_upshifts", 1),
                    driverIntentReleaseS = o.optFloat("driver_intent_release_s", 0.8f),
                    upshiftMinThrottle = o.optFloat("upshift_min_throttle", 0.06f),
                    recoveryMinThrottle = o.optFloat("recovery_min_throttle", 0.08f),
                    coastUpshiftEnabled = o.optBoolean("coast_upshift_enabled", false),
                    coastUpshiftDelayS = o.optFloat("coast_upshift_delay_s", 3.0f),
                    coastDownshiftEnabled = o.optBoolean("coast_downshift_enabled", false),
                    coastDownshiftDelayS = o.optFloat("coast_downshift_delay_s", 1.5f),
                    coastDownshiftRpm = o.optFloat("coast_downshift_rpm", 1100f),
                    kickdownRedlineMarginRpm = o.optFloat("kickdown_redline_margin_rpm", 200f),
                    forcedUpshiftMarginRpm = o.optFloat("forced_upshift_margin_rpm", 100f),
                    downshiftDemandThrottle = o.optFloat("downshift_demand_throttle", 0.35f),
                    downshiftBrakeThreshold = o.optFloat("downshift_brake_threshold", 0.15f),
                    downshiftRegenThresholdKw = o.optFloat("downshift_regen_threshold_kw", 10.0f),
                    downshiftPowerFraction = o.optFloat("downshift_power_fraction", 0.2f),
                    revMatch = o.optBoolean("rev_match", true),
                    revMatchBoost = o.optFloat("rev_match_boost", 0f),
                    blipDecayS = o.optFloat("blip_decay_s", 0.3f),
                    blipUpS = o.optFloat("blip_up_s", 0f),
                    shiftTimeS = o.optFloat("shift_time_s", 0.25f),
                    shiftTorqueCut = o.optFloat("shift_torque_cut", 0.6f),
                    shiftCutAttackS = o.optFloat("shift_cut_attack_s", 0.04f),
                    shiftTorqueRecoveryS = o.optFloat("shift_torque_recovery_s", 0.12f),
                    shiftRpmDropS = o.optFloat("shift_rpm_drop_s", 0.16f),
                    shiftFlareRpm = o.optFloat("shift_flare_rpm", 0f),
                    shiftImpactLoad = o.optFloat("shift_impact_load", 0.08f),
                    responsiveness = o.optFloat("responsiveness", 6.0f),
                    revGain = o.optFloat("rev_gain", 4200f),
                    revCurve = o.optFloat("rev_curve", 0.85f),
                    revAttackS = o.optFloat("rev_attack_s", 0.1f),
                    revReleaseS = o.optFloat("rev_release_s", 0.55f),
                    revLowSpeedKmh = o.optFloat("rev_low_speed_kmh", 25f),
                    revLowSpeedBoost = o.optFloat("rev_low_speed_boost", 1.0f),
                    stationaryRevMaxRpm = o.optFloat("stationary_rev_max_rpm", 0f),
                    stationaryRevSpeedKmh = o.optFloat("stationary_rev_speed_kmh", 0f),
                    revCruiseFrac = o.optFloat("rev_cruise_frac", 0.35f),
                    gearRatios = ratios,
                    dynShift = o.optBoolean("dyn_shift", true),
                    dynUpStretchRpm = o.optFloat("dyn_up_stretch_rpm", 2500f),
                    dynUpEarlyRpm = o.optFloat("dyn_up_early_rpm", 1200f),
                    dynRelaxDwellS = o.optFloat("dyn_relax_dwell_s", 2.5f),
                    dynMinUpRpm = o.optFloat("dyn_min_up_rpm", 1200f),
                    dynAccelRef = o.optFloat("dyn_accel_ref", 2.5f),
                    loadGain = o.optFloat("load_gain", 1.0f),
                    loadGamma = o.optFloat("load_gamma", 0.85f),
                    signedPowerRefKw = o.optFloat("signed_power_ref_kw", 0f),
                    signedRegenRefKw = o.optFloat("signed_regen_ref_kw", 200f),
                    coastOverrunStrength = o.optFloat("coast_overrun_strength", 0.85f),
                    shiftOverrunStrength = o.optFloat("shift_overrun_strength", 0.7f),
                    loadPowerRefKw = o.optFloat("load_power_ref_kw", 250f),
                    simMaxPowerKw = o.optFloat("sim_max_power_kw", 250f),
                    simCoastRegenKw = o.optFloat("sim_coast_regen_kw", 35f),
                    simBrakeRegenKw = o.optFloat("sim_brake_regen_kw", 80f),
                    simPowerResponseS = o.optFloat("sim_power_response_s", 0.25f),
                    vmaxKmh = o.optFloat("vmax_kmh", 180f)
                )
            } catch (e: Throwable) {
                // Every parse failure ends here. Callers must treat null as "no parameters" and
                // choose their own fallback.
                null
            }
        }

        /**
         * The value is read through optDouble, so both JSON numbers and numeric strings are
         * accepted, then narrowed to Float. The default is widened to Double first, so a missing
         * key returns exactly the given default.
         */
        private fun JSONObject.optFloat(key: String, default: Float): Float = optDouble(key, default.toDouble()).toFloat()
    }
}
