/*
 * Keeps a list of native audio engines in step, so the same sound plays out through several routes
 * at once. Every configuration call (preset, model preset, drive mode, tuning JSON, layer mix,
 * global EQ) fans out to all outputs and is also remembered, so addOutput can replay it onto a
 * fresh engine. Per-output routing, device, gains and layer EQ live on each Output, and start or
 * stop follows soundOn together with that output's enabled flag. Readings such as rpm, gear and
 * load always come from the primary engine, which the list holds at index 0.
 */
package app.branorel.central.audio

import android.media.AudioDeviceInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** [AudioOutputManager.Output.deviceId] of an output that follows the system default device. */
const val AUTO_DEVICE = 0

/**
 * Owns the engine outputs. Output 0 is the primary and can never be
 * removed. Each extra output is its own engine with its own usage, device
 * and layer EQ; the global EQ is shared by all outputs.
 */
class AudioOutputManager(private val sampleRate: Int = 48000) {

    // Live state the UI reflects.
    var globalEq by mutableStateOf(defaultGlobalEqArray())
        private set
    // Snapshot state so Compose recomposes when the layer list or the mix changes.
    var voiceLayers by mutableStateOf<List<VoiceLayer>>(emptyList())
        private set

    // Replay of everything last handed to the engines, so a new extra
    // output can come up already in the right state instead of silent.
    private var curPreset: AudioPreset? = null
    /**
     * Stays null until setModelPreset succeeds and is cleared again by setPreset, so addOutput
     * replays a model preset only if it was chosen after the current preset.
     */
    private var modelPresetName: String? = null
    /**
     * Null means no drive mode has been set yet, and then nothing is replayed.
     */
    private var sport: Boolean? = null
    private var baseJson: String? = null
    private var sportJson: String? = null
    /**
     * Volatile because isRunning may be read off the thread that calls setSoundOn.
     */
    @Volatile private var soundOn = false

    val isRunning: Boolean get() = soundOn

    // The signal-engine state lives on the primary output alone; extra
    // outputs are output paths, never sources of the engine configuration.
    fun engineBaseJson(): String = primary.engine.engineJson ?: ""
    fun engineSportJson(): String = primary.engine.engineSportJson ?: ""

    /** One play-out path with its own engine, routing, gains and layer EQ. */
    class Output(
        val engine: NativeAudioEngine,
        val primary: Boolean,
        private val findDevice: (Int) -> AudioDeviceInfo? = { null },
    ) {
        /**
         * The primary starts enabled and extra outputs start disabled until setEnabled turns them
         * on.
         */
        var enabled by mutableStateOf(primary)
        var device by mutableStateOf<AudioDeviceInfo?>(null)
        /**
         * Id of [device], or [AUTO_DEVICE] for the system default. Setting it picks the connected
         * device with that id (the default when none has it) and clears [deviceMissing].
         */
        var deviceId: Int
            get() = device?.id ?: AUTO_DEVICE
            set(value) {
                device = if (value == AUTO_DEVICE) null else findDevice(value)
                deviceMissing = false
            }
        var usageIndex by mutableStateOf(0)
        /** Gain packet; index 4 is the master volume. */
        var gains by mutableStateOf(defaultGains())
        /** Own layer EQ for this output. */
        var eq by mutableStateOf(defaultEqArray())
        /** true if [device] is set but not currently connected, for UI. */
        var deviceMissing by mutableStateOf(false)

        fun applyGains() = engine.setMasterVolume(gains[4])
        fun applyEq() = engine.setLayerEq(eq)
        fun applyRoute() {
            // The stored index is clamped, so an out-of-range value picks the first or last usage
            // instead of throwing.
            val u = AudioRouting.USAGES[usageIndex.coerceIn(0, AudioRouting.USAGES.size - 1)]
            engine.setRoute(u.usage, u.contentType)
        }
        fun applyDevice() = engine.setPreferredDevice(device)
    }

    // Backing store; a snapshot list so additions and removals recompose the UI.
    private val _outputs = mutableStateListOf(Output(NativeAudioEngine(sampleRate), true, ::findDevice))
    val outputs: List<Output> get() = _outputs
    val primary: Output get() = _outputs[0]

    val available: Boolean get() = NativeAudioEngine.available

    /** Devices last reported connected (handleDevicesChanged, applyPreset); deviceId picks among them. */
    private var connectedDevices: List<AudioDeviceInfo> = emptyList()

    private fun findDevice(id: Int): AudioDeviceInfo? = connectedDevices.firstOrNull { it.id == id }

    // ---- engine configuration: applied to all outputs, replayed on add ----

    fun setPreset(p: AudioPreset) {
        // Tuning configs belong to the old preset and are dropped, so a later addOutput does not
        // push them onto the new one.
        baseJson = null; sportJson = null
        // The sample bytes are fetched once and shared by every engine. The finally block zeroes
        // them even if an engine throws.
        val bytes = (p as? AudioPreset.Samples)?.memorySource?.invoke()
        try {
            if (p is AudioPreset.Samples && bytes != null)
                p.runtimeManifest = AudioAssets.evsManifest(bytes)?.toString()
            // Gains, layer EQ and global EQ are sent again after setPreset on each output, so the
            // values already stored carry over to the newly loaded preset.
            for (o in _outputs) { o.engine.setPreset(p, bytes); o.applyGains(); o.applyEq(); o.engine.setGlobalEq(globalEq) }
        } finally {
            bytes?.fill(0)
        }
        curPreset = p
        modelPresetName = null
        voiceLayers = primary.engine.voiceLayers()
        // The drive mode is applied last and only if one was ever chosen.
        sport?.let { s -> _outputs.forEach { it.engine.setDriveMode(s) } }
    }

    fun setModelPreset(name: String) {
        // Only sample presets have model presets, so with no preset or another kind this returns
        // and changes nothing.
        val p = curPreset as? AudioPreset.Samples ?: return
        val bytes = p.memorySource?.invoke()
        try {
            _outputs.forEach { it.engine.setModelPreset(p, name, bytes); it.applyGains(); it.applyEq(); it.engine.setGlobalEq(globalEq) }
        } finally {
            bytes?.fill(0)
        }
        modelPresetName = name
        voiceLayers = primary.engine.voiceLayers()
    }

    fun setDriveMode(sport: Boolean) {
        this.sport = sport
        _outputs.forEach { it.engine.setDriveMode(sport) }
    }

    /** Sets the persistent master gain (index 4) on every output. */
    fun setMasterVolume(value: Float) {
        _outputs.forEach {
            // A fresh array is written, because an in-place edit would keep the same reference and
            // the state holder would not see a change. For example, 2.5 is stored as 2.0.
            it.gains = it.gains.copyOf().also { a -> a[4] = value.coerceIn(0f, 2f) }
            it.applyGains()
        }
    }

    /**
     * Composite transient master, multiplied over each output's
     * persistent user gain so the two never overwrite each other.
     */
    fun setTransientMasterFactor(value: Float) {
        val f = value.coerceIn(0f, 1f)
        // The stored gains are not changed. For example, a user gain of 1.5 with factor 0.5 sends
        // 0.75, and a later setMasterVolume or applyGains brings back the full 1.5.
        _outputs.forEach { it.engine.setMasterVolume(it.gains[4] * f) }
    }

    fun setLayerMix(index: Int, gainDb: Float, mute: Boolean) {
        val cur = voiceLayers
        if (index !in cur.indices) return
        // The gain is clamped to between -40 and +12 dB. For example, -50 becomes -40.
        val updated = cur[index].copy(gainDb = gainDb.coerceIn(-40f, 12f), mute = mute)
        // If the clamped values equal the current layer, there is no state write and no engine
        // call.
        if (updated == cur[index]) return
        voiceLayers = cur.toMutableList().apply { this[index] = updated }
        _outputs.forEach { it.engine.setLayerMix(index, updated.gainDb, updated.mute) }
    }

    fun resetLayerMix() {
        // Every layer goes back to 0 dB and unmuted, and then the whole mix is resent to every
        // output.
        voiceLayers = voiceLayers.map { it.copy(gainDb = 0f, mute = false) }
        pushLayerMix()
    }

    private fun pushLayerMix() {
        _outputs.forEach { o ->
            voiceLayers.forEachIndexed { i, layer -> o.engine.setLayerMix(i, layer.gainDb, layer.mute) }
        }
    }

    // Only the first 39 values form the global EQ; shorter arrays are ignored.
    fun applyGlobalEq(values: FloatArray) {
        if (values.size < NativeAudioEngine.GLOBAL_EQ_SIZE) return
        // Only the first 39 values are kept. A 45-value array loses its last 6.
        globalEq = values.copyOf(NativeAudioEngine.GLOBAL_EQ_SIZE)
        _outputs.forEach { it.engine.setGlobalEq(globalEq) }
    }

    // ---- tuning configs ----

    fun setEngineConfigs(baseJson: String, sportJson: String) {
        // Both configs are stored for replay in addOutput, and setPreset clears them again.
        this.baseJson = baseJson; this.sportJson = sportJson
        for (o in _outputs) o.engine.setEngineConfigs(baseJson, sportJson)
    }

    // ---- live state ----

    fun update(speedKmh: Float, throttle: Float, brake: Float, powerKw: Float = Float.NaN, inclineDeg: Float = 0f) {
        _outputs.forEach { it.engine.update(speedKmh, throttle, brake, powerKw, inclineDeg) }
    }

    fun tick(dt: Float) = _outputs.forEach { it.engine.tick(dt) }

    fun effectiveUpshiftRpm(): Float = primary.engine.effectiveUpshiftRpm()
    fun effectiveDownshiftRpm(): Float = primary.engine.effectiveDownshiftRpm()

    fun rpm(): Float = primary.engine.rpm()
    fun gear(): Int = primary.engine.gear()
    fun load(): Float = primary.engine.load()
    fun signedLoad(): Float = primary.engine.signedLoad()

    val engineJson: String? get() = primary.engine.engineJson
    val engineSportJson: String? get() = primary.engine.engineSportJson

    // ---- run control ----

    fun setSoundOn(on: Boolean) {
        // Sound cannot run before any preset is set. In that case every engine is stopped and
        // isRunning stays false.
        val run = on && curPreset != null
        soundOn = run
        _outputs.forEach { o ->
            if (run && o.enabled) { o.applyRoute(); o.applyDevice(); o.applyGains(); o.engine.start() }
            else o.engine.stop()
        }
    }

    /** An output is audible only while both running and enabled. */
    fun setEnabled(o: Output, enabled: Boolean) {
        o.enabled = enabled
        // The engine starts only if the manager is running. Enabling while stopped just records
        // the flag for the next setSoundOn.
        if (soundOn && enabled) { o.applyRoute(); o.applyDevice(); o.engine.start() }
        else o.engine.stop()
    }

    fun applyRouting(o: Output) { o.applyRoute(); o.applyDevice() }

    /**
     * When an output's chosen device disappears, fall back to the system
     * default so it keeps playing instead of going dead.
     */
    fun handleDevicesChanged(current: List<AudioDeviceInfo>) {
        // Devices are compared by id, so a reconnected device with a new id counts as gone.
        connectedDevices = current
        val ids = HashSet<Int>().apply { current.forEach { add(it.id) } }
        for (o in _outputs) {
            val dev = o.device ?: continue
            if (dev.id !in ids) {
                o.device = null
                o.deviceMissing = true
                // The route and the now-null device are pushed again only to outputs that are
                // playing. Idle ones pick them up on their next start.
                if (soundOn && o.enabled) { o.applyRoute(); o.applyDevice() }
            }
        }
    }

    // ---- output lifecycle ----

    fun addOutput(): Output? {
        // Returns null when the native engine can't be used or MAX_OUTPUTS are in use, and
        // applyPreset stops growing the list at that point.
        if (!NativeAudioEngine.available || _outputs.size >= MAX_OUTPUTS) return null
        val o = Output(NativeAudioEngine(sampleRate), primary = false, ::findDevice)
        curPreset?.let { p ->
            val bytes = (p as? AudioPreset.Samples)?.memorySource?.invoke()
            try {
                if (p is AudioPreset.Samples && bytes != null)
                    p.runtimeManifest = AudioAssets.evsManifest(bytes)?.toString()
                o.engine.setPreset(p, bytes)
                // The model preset is applied after the base preset, in the same order as
                // setPreset followed by setModelPreset.
                if (p is AudioPreset.Samples) modelPresetName?.let { o.engine.setModelPreset(p, it, bytes) }
                // Tuning configs are replayed only when both base and sport JSON are known.
                baseJson?.let { b -> sportJson?.let { s -> o.engine.setEngineConfigs(b, s) } }
                sport?.let { o.engine.setDriveMode(it) }
            } finally {
                bytes?.fill(0)
            }
        }
        // Gains and EQ are applied even when no preset exists yet, so the new engine's levels
        // match its Output fields.
        o.applyGains()
        o.applyEq()
        o.engine.setGlobalEq(globalEq)
        voiceLayers.forEachIndexed { i, layer -> o.engine.setLayerMix(i, layer.gainDb, layer.mute) }
        // The output joins the list only after it is fully configured, so fan-out calls never
        // reach a half-built engine. It stays stopped until setEnabled.
        _outputs.add(o)
        return o
    }

    fun removeOutput(o: Output) {
        // The primary is never removed, and it is at index 0.
        if (o.primary) return
        o.engine.release()
        _outputs.remove(o)
    }

    // ---- presets: serialize the whole output graph ----

    fun snapshotOutputs(): List<OutputConfig> = _outputs.map {
        // -1 marks "no preferred device". Only the device type is saved, not the id.
        OutputConfig(
            it.enabled, it.usageIndex, it.device?.type ?: -1,
            it.gains.copyOf(), it.eq.copyOf(),
        )
    }

    fun snapshot(): VehiclePreset =
        VehiclePreset(
            engineBaseJson = engineBaseJson(),
            engineSportJson = engineSportJson(),
            outputs = snapshotOutputs(),
            globalEq = globalEq.copyOf(),
            voiceLayers = voiceLayers,
        )

    fun applyPreset(vp: VehiclePreset, devices: List<AudioDeviceInfo>) {
        connectedDevices = devices
        // Engine configs are applied only as a complete base+sport pair.
        if (vp.engineBaseJson.isNotEmpty() && vp.engineSportJson.isNotEmpty()) setEngineConfigs(vp.engineBaseJson, vp.engineSportJson)
        // Grow/shrink the output set to match the preset.
        val want = vp.outputs.size.coerceAtLeast(1)
        while (_outputs.size < want) { if (addOutput() == null) break }
        // Removes from the end, so the primary is never removed.
        while (_outputs.size > want && _outputs.size > 1) removeOutput(_outputs.last())

        applyGlobalEq(vp.globalEq)
        // Must come after the preset's engine state is in place, because matching is done against
        // the layers currently loaded.
        restoreLayerMix(vp.voiceLayers)
        _outputs.forEachIndexed { i, o ->
            val cfg = vp.outputs.getOrNull(i) ?: return@forEachIndexed
            o.gains = cfg.gains.copyOf()
            o.eq = cfg.eq.copyOf()
            o.usageIndex = cfg.usageIndex.coerceIn(0, AudioRouting.USAGES.size - 1)
            // The first connected device of the saved type is chosen. If none is found,
            // deviceMissing is set for the UI.
            o.device = if (cfg.deviceType >= 0) devices.firstOrNull { it.type == cfg.deviceType } else null
            o.deviceMissing = cfg.deviceType >= 0 && o.device == null
            o.applyGains(); o.applyEq()
            // The primary is always enabled, whatever the preset says. setEnabled also starts or
            // stops the output to match soundOn.
            setEnabled(o, if (o.primary) true else cfg.enabled)
        }
    }

    /**
     * Replaces each current layer with the preset's layer of the same label,
     * if any, and pushes the resulting mix to all outputs.
     */
    private fun restoreLayerMix(saved: List<VoiceLayer>) {
        // With no layers loaded there is nothing to match, and nothing is pushed.
        if (voiceLayers.isEmpty()) return
        if (saved.isNotEmpty()) {
            val byLabel = saved.associateBy { it.label }
            // Layers whose label is not in the saved list keep their current mix.
            voiceLayers = voiceLayers.map { byLabel[it.label] ?: it }
        }
        pushLayerMix()
    }

    /** "Copy from primary": clone gains+EQ (not routing) onto [target]. */
    fun copyFromPrimary(target: Output) {
        // Copying onto the primary does nothing. Only gains and layer EQ are copied, not usage or
        // device.
        if (target.primary) return
        target.gains = primary.gains.copyOf()
        target.eq = primary.eq.copyOf()
        target.applyGains(); target.applyEq()
    }

    fun release() {
        // After this the list is empty, and any call that reads primary would fail. So the manager
        // must not be used again after release.
        soundOn = false
        _outputs.forEach { it.engine.release() }
        _outputs.clear()
    }

    companion object {
        /** Most outputs at once, the primary included. */
        const val MAX_OUTPUTS = 4
    }
}
