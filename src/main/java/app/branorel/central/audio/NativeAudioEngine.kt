/*
 * Wraps a native sound engine, reached through a Long handle, that takes vehicle inputs and
 * configuration and produces stereo float PCM, which is streamed into a low-latency AudioTrack.
 * Every native wrapper first reads the handle and, when it is 0, does nothing or returns 0, an
 * empty list or null. The handle is 0 when the library is missing, when creation failed, or after
 * release. start builds the track and a max-priority render thread, and stop clears the running
 * flag, joins the thread and releases the track. release also frees the native engine, so it must
 * be the last call.
 */
package app.branorel.central.audio

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

/**
 * Wrapper Kotlin do motor de áudio nativo (libdrivenoise_jni).
 *
 * O motor nativo gera PCM float estéreo, que é escrito num `AudioTrack`
 * em modo stream por uma thread própria.
 */
class NativeAudioEngine(private val sampleRate: Int = 48000) {
    /**
     * Set only by start once the track has initialized, and cleared by stop; setPreferredDevice
     * uses it to retarget a live stream.
     */
    private var track: AudioTrack? = null
    /**
     * usage and contentType are read only when start builds the track, so changing them on a
     * running stream needs a rebuild (see setRoute).
     */
    private var usage = AudioAttributes.USAGE_MEDIA
    private var contentType = AudioAttributes.CONTENT_TYPE_MUSIC
    private var preferredDevice: AudioDeviceInfo? = null

    /** Observador opcional do PCM renderizado, chamado na thread de áudio. */
    @Volatile var pcmObserver: ((FloatArray) -> Unit)? = null
        private set

    /** Troca (ou remove, com null) o observador do PCM. */
    fun setPcmObserver(observer: ((FloatArray) -> Unit)?) {
        pcmObserver = observer
    }

    /**
     * Volatile because the render thread polls it on every block and partial write, while stop and
     * the write-error path clear it.
     */
    @Volatile private var runningFlag = false
    val isRunning: Boolean get() = runningFlag

    private var thread: Thread? = null
    /**
     * Native engine handle; 0 means no engine. Zeroing it in release turns every later wrapper
     * call into a no-op.
     */
    private var ptr: Long = 0L

    init {
        if (available) {
            // runCatching also catches an UnsatisfiedLinkError when the native symbols fail to
            // bind, so construction never throws and ptr is left at 0.
            val created = runCatching { nativeNew(sampleRate) }
                .onFailure {
                    // bindingHealthy lives in the companion, so one failed creation makes
                    // available false for every instance, and start then refuses to run on any of
                    // them.
                    bindingHealthy = false
                    Log.e(TAG, "falha ao vincular ou criar o motor nativo", it)
                }
                .getOrDefault(0L)
            ptr = created
            if (created == 0L) {
                bindingHealthy = false
                Log.e(TAG, "motor nativo retornou ponteiro nulo")
            }
        }
    }

    // ---- API ----

    /**
     * Ajusta usage/contentType do stream. Se já estiver rodando, recria a
     * trilha com a nova config.
     */
    fun setRoute(usage: Int, contentType: Int) {
        // Returning early avoids tearing down a running stream when nothing changed.
        if (usage == this.usage && contentType == this.contentType) return
        this.usage = usage
        this.contentType = contentType
        // The restart is needed because the attributes are fixed when the track is built; a
        // stopped engine just keeps the values for its next start.
        if (runningFlag) {
            stop()
            start()
        }
    }

    /** Define o device de saída preferido; aplica na trilha atual e nas próximas. */
    fun setPreferredDevice(device: AudioDeviceInfo?) {
        preferredDevice = device
        // Exceptions from the platform call are swallowed; the stored device is applied again by
        // the next start.
        track?.runCatching { setPreferredDevice(device) }
    }

    /** Alimenta a entrada de velocidade, acelerador, freio, potência e
     *  inclinação. */
    fun update(speedKmh: Float, throttle: Float, brake: Float, powerKw: Float = Float.NaN, inclineDeg: Float = 0f) {
        // The handle is read once into a local, so the zero check and the native call use the same
        // value.
        val p = ptr
        if (p != 0L) nativeUpdate(p, speedKmh, throttle, brake, powerKw, inclineDeg)
    }

    /** Liga/desliga o modo esportivo do motor simulado. */
    fun setDriveMode(sport: Boolean) {
        val p = ptr
        if (p != 0L) nativeSetDriveMode(p, sport)
    }

    /** Avança o estado do motor simulado em `dt`. */
    fun tick(dt: Float) {
        val p = ptr
        if (p != 0L) nativeTick(p, dt)
    }

    /** RPM atual. */
    fun rpm(): Float {
        val p = ptr
        return if (p != 0L) nativeRpm(p) else 0f
    }

    /** Marcha atual. */
    fun gear(): Int {
        val p = ptr
        return if (p != 0L) nativeGear(p) else 0
    }

    /** Carga atual. */
    fun load(): Float {
        val p = ptr
        return if (p != 0L) nativeLoad(p) else 0f
    }

    /** Carga com sinal. */
    fun signedLoad(): Float {
        val p = ptr
        return if (p != 0L) nativeSignedLoad(p) else 0f
    }

    /** RPM efetivo de troca pra cima. */
    fun effectiveUpshiftRpm(): Float {
        val p = ptr
        return if (p != 0L) nativeEffectiveUpshiftRpm(p) else 0f
    }

    /** RPM efetivo de troca pra baixo. */
    fun effectiveDownshiftRpm(): Float {
        val p = ptr
        return if (p != 0L) nativeEffectiveDownshiftRpm(p) else 0f
    }

    /**
     * Ganhos das camadas (motor/exaustor, onload/overrun), ganho mestre e
     * corte do passa-baixa em Hz.
     */
    fun setLayerGains(
        engineOnload: Float,
        engineOverrun: Float,
        exhaustOnload: Float,
        exhaustOverrun: Float,
        master: Float,
        lpfHz: Float,
    ) {
        val p = ptr
        if (p != 0L) nativeSetLayerGains(p, engineOnload, engineOverrun, exhaustOnload, exhaustOverrun, master, lpfHz)
    }

    /**
     * EQ das camadas: [LAYER_EQ_SIZE] floats = [EQ_CHANNELS] × [EQ_BANDS] × [EQ_PARAMS].
     * Ignorado se o array for menor.
     */
    fun setLayerEq(values: FloatArray) {
        val p = ptr
        // Example: a 39-value global array passed here is dropped because it is below 156; any
        // array of 156 or more is passed whole.
        if (p != 0L && values.size >= LAYER_EQ_SIZE) nativeSetLayerEq(p, values)
    }

    /** Ganho mestre. */
    fun setMasterVolume(gain: Float) {
        val p = ptr
        if (p != 0L) nativeSetMasterVolume(p, gain)
    }

    /**
     * EQ global, [GLOBAL_EQ_SIZE] floats = [EQ_BANDS] × [EQ_PARAMS].
     * Ignorado se o array for menor.
     */
    fun setGlobalEq(values: FloatArray) {
        val p = ptr
        if (p != 0L && values.size >= GLOBAL_EQ_SIZE) nativeSetGlobalEq(p, values)
    }

    /** Camadas de voz do preset atual, lidas do JSON nativo; vazia sem motor. */
    fun voiceLayers(): List<VoiceLayer> =
        if (ptr == 0L) emptyList()
        else VoiceLayer.listFromJson(runCatching { nativeVoiceLayers(ptr) }.getOrNull())

    /** Ajusta ganho (dB) e mute de uma camada de voz. */
    fun setLayerMix(index: Int, gainDb: Float, mute: Boolean) {
        val p = ptr
        if (p != 0L) nativeSetVoiceLayerMix(p, index, gainDb, mute)
    }

    /** Escolhe o canal que o analisador ouve. */
    fun setAnalyzerChannel(channel: Int) {
        val p = ptr
        if (p != 0L) nativeSetAnalyzerChannel(p, channel)
    }

    /**
     * Análise em tempo real. Preenche `spectrum` e `eq`, cada um com
     * [CURVE_POINTS] valores; ignorado se algum for menor.
     */
    fun analysis(spectrum: FloatArray, eq: FloatArray) {
        val p = ptr
        // Both arrays must hold at least 128 floats; the native side fills these caller-owned
        // arrays in place.
        if (p == 0L || spectrum.size < CURVE_POINTS || eq.size < CURVE_POINTS) return
        nativeAnalysis(p, spectrum, eq)
    }

    /**
     * Aplica o preset. Com `packageBytes`, um preset de samples é carregado
     * do pacote EVSAMP01 em memória; lança [IllegalStateException] se o
     * motor nativo o rejeitar.
     */
    fun setPreset(p: AudioPreset, packageBytes: ByteArray? = null) {
        val enginePtr = ptr
        if (enginePtr == 0L) return
        // A Samples preset with bytes uses the in-memory loader, and check throws when that loader
        // returns false; without bytes, the directory loader runs. Crank and EngProfile ignore
        // packageBytes.
        when (p) {
            is AudioPreset.Samples -> {
                if (packageBytes != null) {
                    check(nativeSetSamplesBytes(enginePtr, packageBytes)) {
                        "Native audio engine rejected in-memory EVSAMP01"
                    }
                } else {
                    nativeSetSamplesSimple(enginePtr, p.dir)
                }
            }
            is AudioPreset.Crank -> nativeSetSamplesCrank(enginePtr, p.dir)
            is AudioPreset.EngProfile -> nativeSetEngProfile(enginePtr, p.path)
        }
    }

    /** Troca o preset de modelo dentro do pacote de samples. */
    fun setModelPreset(p: AudioPreset.Samples, presetName: String, packageBytes: ByteArray? = null) {
        if (ptr == 0L) return
        // The branch is chosen by memorySource, not by packageBytes: an in-memory preset with null
        // bytes throws IllegalStateException, while a directory preset ignores any bytes.
        if (p.memorySource != null) {
            val bytes = checkNotNull(packageBytes) {
                "In-memory EVSAMP01 is required to change its model preset"
            }
            check(nativeSetSamplesBytesPreset(ptr, bytes, presetName)) {
                "Native audio engine rejected EVSAMP01 model preset '$presetName'"
            }
        } else {
            nativeSetSamplesPreset(ptr, p.dir, presetName)
        }
    }

    /** JSON do modelo sintético (base), ou null sem motor ou quando vazio. */
    val engineJson: String? get() {
        val p = ptr
        // An empty native string is mapped to null, so callers handle a single "no config" value.
        return if (p == 0L) null
        else nativeGetEngineJson(p).takeIf { it.isNotEmpty() }
    }

    /** JSON do modelo esportivo, ou null sem motor ou quando vazio. */
    val engineSportJson: String? get() {
        val p = ptr
        return if (p == 0L) null
        else nativeGetEngineSportJson(p).takeIf { it.isNotEmpty() }
    }

    /** Aplica o JSON do modelo do motor. */
    fun setEngineJson(json: String) {
        val p = ptr
        if (p != 0L) nativeSetEngineJson(p, json)
    }

    /** Define os modelos base e esportivo. */
    fun setEngineConfigs(baseJson: String, sportJson: String) {
        val p = ptr
        if (p != 0L) nativeSetEngineConfigs(p, baseJson, sportJson)
    }

    // ---- stream ----

    /** Inicia o stream de saída. Sem efeito se indisponível ou já rodando. */
    fun start() {
        // Guards mean a missing library, a missing engine or a repeated call all leave the current
        // state untouched.
        if (!available || ptr == 0L || runningFlag) return
        if (track != null) stop()
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_FLOAT,
        )
        // At least two blocks of buffering: 512 frames × 2 channels × 4 bytes per float × 2 = 8192
        // bytes, or the platform minimum if that is larger.
        val bufBytes = maxOf(minBuf, BLOCK_FRAMES * CHANNELS * 4 * 2)
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(),
            )
            .setBufferSizeInBytes(bufBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .apply {
                setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            }
            .build()
        // On failure the track is released and runningFlag stays false, so isRunning reports the
        // engine as stopped.
        if (t.state != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack não inicializou")
            t.release()
            return
        }
        t.runCatching { setPreferredDevice(preferredDevice) }
        // track and runningFlag are set before the thread starts, so renderLoop sees true on its
        // first check and stop can find the track.
        track = t
        runningFlag = true
        t.play()
        thread = Thread({ renderLoop(t) }, "drivenoise-audio").apply {
            // Max priority helps the loop keep the blocking writes fed without gaps.
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    /** Para o stream e libera a trilha. */
    fun stop() {
        // Clearing the flag first lets the render loop exit after its current native render or
        // write. join waits at most 500 ms, and the track is stopped and released after that
        // either way.
        runningFlag = false
        thread?.runCatching { join(500) }
        thread = null
        track?.let {
            it.runCatching { stop() }
            it.release()
        }
        track = null
    }

    /** Liberação total: para o stream e libera o motor nativo. */
    fun release() {
        // stop runs before nativeFree so the render thread, which calls nativeRender, has been
        // told to exit before the engine is freed.
        stop()
        if (ptr != 0L) {
            runCatching { nativeFree(ptr) }
            ptr = 0L
        }
    }

    private fun renderLoop(t: AudioTrack) {
        // A single reused buffer of 1024 interleaved floats, that is 512 stereo frames.
        val buf = FloatArray(BLOCK_FRAMES * CHANNELS)
        var tap = 0
        while (runningFlag) {
            val p = ptr
            // With no engine the loop still writes silence, so the track keeps being fed.
            if (p != 0L) nativeRender(p, buf, buf.size)
            else buf.fill(0f)
            // observador de PCM a cada 4 blocos, não em toda escrita
            tap = (tap + 1) and 3
            // tap cycles 1, 2, 3, 0, so the observer runs on every fourth block. It receives the
            // same buffer that is about to be written and overwritten next block, and it runs on
            // the audio thread, so a slow observer delays output.
            if (tap == 0) pcmObserver?.invoke(buf)
            // escreve o bloco inteiro (bloqueante)
            var written = 0
            // write may accept fewer floats than requested, so the loop resumes from the offset.
            // Checking runningFlag here lets stop break out between partial writes.
            while (written < buf.size && runningFlag) {
                val n = t.write(buf, written, buf.size - written, AudioTrack.WRITE_BLOCKING)
                // A negative return is an error code; clearing the flag ends both loops, and the
                // track is left for stop to release.
                if (n < 0) {
                    Log.e(TAG, "AudioTrack.write erro $n")
                    runningFlag = false
                    break
                }
                written += n
            }
        }
    }

    /**
     * Bound from drivenoise_jni; every call after this one takes the handle that nativeNew
     * returned.
     */
    private external fun nativeNew(sampleRate: Int): Long
    private external fun nativeFree(ptr: Long)
    private external fun nativeUpdate(ptr: Long, speed: Float, throttle: Float, brake: Float, powerKw: Float, incline: Float)
    private external fun nativeSetDriveMode(ptr: Long, sport: Boolean)
    private external fun nativeTick(ptr: Long, dt: Float)
    private external fun nativeRpm(ptr: Long): Float
    private external fun nativeGear(ptr: Long): Int
    private external fun nativeLoad(ptr: Long): Float
    private external fun nativeSignedLoad(ptr: Long): Float
    private external fun nativeEffectiveUpshiftRpm(ptr: Long): Float
    private external fun nativeEffectiveDownshiftRpm(ptr: Long): Float
    private external fun nativeSetLayerGains(ptr: Long, eLoad: Float, eOverrun: Float, xLoad: Float, xOverrun: Float, master: Float, cut: Float)
    private external fun nativeSetLayerEq(ptr: Long, values: FloatArray)
    private external fun nativeSetMasterVolume(ptr: Long, gain: Float)
    private external fun nativeSetGlobalEq(ptr: Long, values: FloatArray)
    private external fun nativeVoiceLayers(ptr: Long): String
    private external fun nativeSetVoiceLayerMix(ptr: Long, index: Int, gainDb: Float, mute: Boolean)
    private external fun nativeSetAnalyzerChannel(ptr: Long, channel: Int)
    private external fun nativeAnalysis(ptr: Long, spectrum: FloatArray, eq: FloatArray)
    private external fun nativeSetSamples(ptr: Long, dir: String)
    private external fun nativeSetSamplesSimple(ptr: Long, dir: String)
    private external fun nativeSetSamplesCrank(ptr: Long, dir: String)
    private external fun nativeSetSamplesPreset(ptr: Long, dir: String, preset: String)
    private external fun nativeSetSamplesBytes(ptr: Long, bytes: ByteArray): Boolean
    private external fun nativeSetSamplesBytesPreset(ptr: Long, bytes: ByteArray, preset: String): Boolean
    private external fun nativeSetEngProfile(ptr: Long, path: String)
    private external fun nativeSetEngineJson(ptr: Long, json: String)
    private external fun nativeSetEngineConfigs(ptr: Long, base: String, sport: String)
    private external fun nativeGetEngineJson(ptr: Long): String
    private external fun nativeGetEngineSportJson(ptr: Long): String
    private external fun nativeRender(ptr: Long, out: FloatArray, len: Int)

    companion object {
        private const val TAG = "NativeAudio"
        private const val CHANNELS = 2
        // At the default 48000 Hz, a 512-frame block lasts about 10.7 ms.
        private const val BLOCK_FRAMES = 512

        /** Pontos de frequência da curva da análise. */
        const val CURVE_POINTS = 128
        /** 4 canais × 13 bandas × 3 params = tamanho do array do EQ de camada. */
        const val LAYER_EQ_SIZE = 156
        // EQ_CHANNELS × EQ_BANDS × EQ_PARAMS must equal LAYER_EQ_SIZE (4 × 13 × 3 = 156), and
        // EQ_BANDS × EQ_PARAMS must equal GLOBAL_EQ_SIZE (39).
        const val EQ_CHANNELS = 4
        const val EQ_BANDS = 13
        const val EQ_PARAMS = 3
        /** EQ global: 13 bandas × 3 params. */
        const val GLOBAL_EQ_SIZE = 39

        /** False quando libdrivenoise_jni.so não pôde ser carregada. */
        private val libraryLoaded: Boolean = runCatching {
            // Runs once, when the companion is first initialized, which happens before any
            // instance's init block reads available.
            System.loadLibrary("drivenoise_jni")
        }
            .onFailure { Log.e(TAG, "não carregou libdrivenoise_jni", it) }
            .isSuccess
        // Starts true and is only ever set to false, in init when native creation fails.
        @Volatile private var bindingHealthy = true

        /** Verdadeiro quando a biblioteca carregou e a criação do motor nativo não falhou. */
        val available: Boolean get() = libraryLoaded && bindingHealthy
    }
}
