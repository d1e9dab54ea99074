/*
 * Keeps process-wide drive-sound state in one singleton that outlives any Activity: the selected
 * vehicle preset, engine parameters, the telemetry hub and the audio output manager. start()
 * builds the hub, restores the last vehicle once per process and launches a loop that reads
 * telemetry, drives the audio engine and publishes Compose state on the main thread. Vehicle
 * activation flows through loadVehicle(), a factory VehiclePreset snapshot, a saved or factory
 * preset application, and engine parameters adapted to the simulated vehicle. Playback depends on
 * a selected preset that AudioAssets.canActivate accepts. Invalidating the selected package's
 * files fades the sound out over a cancellable coroutine, guarded by a generation counter.
 */
package app.branorel.central

import android.content.Context
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.branorel.central.audio.AudioAssets
import app.branorel.central.audio.AudioOutputManager
import app.branorel.central.audio.AudioPreset
import app.branorel.central.audio.AudioRouting
import app.branorel.central.audio.EngineParams
import app.branorel.central.audio.OutputConfig
import app.branorel.central.audio.PresetStore
import app.branorel.central.audio.VehiclePreset
import app.branorel.central.byd.DriveMode
import app.branorel.central.monitoring.MonitoringContract
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.sensor.InclineSensor
import app.branorel.central.telemetry.SimParams
import app.branorel.central.telemetry.SimVehicleConfig
import app.branorel.central.telemetry.TelemetryHub
import app.branorel.central.telemetry.TelemetryKind
import app.branorel.central.telemetry.defaultSimVehicle
import app.branorel.central.telemetry.hasLocationPermission

import com.branorel.ui.BranoRelAudioFrame

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado do app VIVO POR PROCESSO, não pela Activity. Aqui ficam o hub, a telemetria, o áudio, os
 * parâmetros do motor e o PRESET EM USO; o loop de telemetria roda no escopo do processo. A Activity
 * lê tudo AO VIVO daqui.
 */
object DriveNoiseRuntime {

    private const val TAG = "DriveNoiseRuntime"
    /**
     * The license fade runs this many gain steps, each held for LICENSE_FADE_STEP_MILLIS, so a
     * full fade lasts about 10 × 50 = 500 ms.
     */
    private const val LICENSE_FADE_STEPS = 10
    private const val LICENSE_FADE_STEP_MILLIS = 50L

    /**
     * Set by start() to the application context. It stays null until then, so setSource,
     * refreshTelemetryPermissions and authorization checks do nothing or report false before the
     * first start.
     */
    private var appContext: Context? = null
    private lateinit var hub: TelemetryHub
    private var initialized = false
    private var loopJob: Job? = null
    /**
     * Identifiers passed to MonitoringContract.playbackAttributes for playback events. loadVehicle
     * keeps them across a reload of the same vehicle label when no new values are given.
     */
    private var activeProductPublicId: String? = null
    private var activeContentVersion: String? = null
    /**
     * Bumped by every setAudioEnabled and every license invalidation. A running fade compares it
     * in its finally block, so only the latest fade restores the gain and clears licenseFadeJob.
     */
    private var licenseFadeGeneration = 0L
    private var licenseFadeJob: Job? = null

    /**
     * The scope runs the telemetry loop off the main thread. SupervisorJob keeps a failed child
     * from cancelling sibling coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Compose state written from the loop or the PCM observer is posted here so snapshot writes
     * happen on the main thread.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioAnalysisScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The busy flag and the timestamp together limit PCM analysis to one job at a time, no more
     * often than every 40 ms.
     */
    private val audioAnalysisBusy = AtomicBoolean(false)
    private val lastAudioAnalysisNanos = AtomicLong(0L)
    private val computer = TelemetryComputer()
    /** Inclinação do aparelho; ligada em [start], lida a cada tique do loop. */
    private var inclineSensor: InclineSensor? = null

    /** Preset em uso (mapa do veículo selecionado). null = nenhum. */
    var vehicle by mutableStateOf<AudioPreset?>(null); private set
    /* “Snapshot” do preset de fábrica do veículo ATUAL, capturado em activateVehicle()/restoreLastPreset()
       ANTES de aplicarmos um preset salvo do usuário por cima. null enquanto nenhum veículo foi ativado. */
    var factoryPreset by mutableStateOf<app.branorel.central.audio.VehiclePreset?>(null)
        private set
    /**
     * Cylinder count from AudioAssets for the current preset. It is reset to 0 when loading fails.
     */
    var vehicleCylinders: Int by mutableStateOf(0); private set
    /* Parâmetros do motor em uso: `engineBase` = base; `engineSport` = esporte. Os templates guardam os
       parâmetros lidos dos JSONs do manager, para re-adaptar ao vmax/potência do veículo simulado. */
    var engineBase by mutableStateOf<EngineParams?>(null); private set
    var engineSport by mutableStateOf<EngineParams?>(null); private set
    /**
     * Changing this directly does not re-adapt the engine parameters; applySimulationVehicle does
     * that and also pushes the new params to the demo source.
     */
    var simulationVehicle: SimVehicleConfig by mutableStateOf(defaultSimVehicle())
    private var baseEngineTemplate: EngineParams? = null
    private var sportEngineTemplate: EngineParams? = null
    /**
     * Top speed read from the preset manifest. The engine templates are rescaled from it to
     * simulationVehicle.topSpeedKmh. 180 is only the value used before any preset has loaded.
     */
    private var manifestVmax: Float = 180f

    /* soundOn = som ligado E aceito para o veículo selecionado; audioAuthorization = o preset selecionado
       pode ser ativado (AudioAssets.canActivate). */
    var soundOn: Boolean by mutableStateOf(false); internal set
    var audioFrame by mutableStateOf<BranoRelAudioFrame?>(null); internal set
    private val audioAuthorizationMutable = MutableStateFlow(false)
    val audioAuthorization: StateFlow<Boolean> = audioAuthorizationMutable.asStateFlow()

    /* Saída de áudio do app — persistente no processo. */
    val manager = AudioOutputManager()

    // ---- TELEMETRIA (lida pelo loop, desenhada pela UI) ----
    var telemetry by mutableStateOf(Telemetry()); private set
    @Volatile
    var telemetryPublishedAtMillis: Long = 0L
        private set
    var simulated by mutableStateOf(true); private set   // origem ativa ≠ VEHICLE_API
    var sourceKind by mutableStateOf(TelemetryKind.DEMO); private set
    var sourceStatus by mutableStateOf(""); private set
    /* bydApiAvailable = a API do veículo informa velocidade (hub.vehicleApi.speedAvailable);
       bydApiChecked = a verificação já rodou. */
    var bydApiChecked by mutableStateOf(false); private set
    var bydApiAvailable by mutableStateOf(false); private set
    var simAuto by mutableStateOf(false); private set
    var simThrottle by mutableStateOf(0f); private set
    var simBrake by mutableStateOf(0f); private set
    var simPowerKw by mutableStateOf(0f); private set

    /* Esporte MANUAL (fallback): o estado REAL vem do carro (extras.driveMode). */
    var manualSport by mutableStateOf(false)

    /** Esporte EFETIVO: real (DRIVE_MODE) prevalece; senão, o manual. */
    val sportActive: Boolean get() = when (telemetry.driveMode) {
        // Example: a car reporting ECO gives false even if manualSport is true. Only an unknown or
        // null mode falls back to the manual switch.
        DriveMode.SPORT -> true
        DriveMode.NORMAL, DriveMode.ECO -> false
        else -> manualSport
    }

    /* productPublicId/contentVersion identificam o conteúdo ativado AGORA. Opcionais; na AUSÊNCIA deles,
       preserva o conteúdo já ativo se o veículo NÃO mudou, e sem fonte alguma repõe null. */
    fun loadVehicle(
        preset: AudioPreset,
        productPublicId: String? = null,
        contentVersion: String? = null,
    ): Boolean {
        // Label and sound state are captured before the swap so the method can detect a vehicle
        // change and emit playback.started for the new content when sound was already on.
        val previousLabel = vehicle?.label
        val wasSoundOn = soundOn
        return try {
            manager.setPreset(preset)
            vehicle = preset
            // Vehicle identity is decided by label alone. Two presets with the same label count as
            // the same vehicle.
            val isSameVehicle = preset.label == previousLabel
            // A blank id is treated as absent. Example: reloading the same label with null ids
            // keeps the old ids, while switching to another label with null ids leaves both null.
            activeProductPublicId = productPublicId?.takeIf { it.isNotBlank() }
                ?: activeProductPublicId.takeIf { isSameVehicle }
            activeContentVersion = contentVersion?.takeIf { it.isNotBlank() }
                ?: activeContentVersion.takeIf { isSameVehicle }
            // This runs after vehicle is set but before the factory snapshot and templates are
            // cleared, so observers see the new authorization together with the new preset.
            refreshAudioAuthorization(preset)
            // The factory snapshot and engine templates belong to the previous vehicle. Callers
            // such as activateVehicle rebuild them after this returns true.
            factoryPreset = null
            vehicleCylinders = AudioAssets.cylinders(preset)
            manifestVmax = AudioAssets.manifestVmax(preset)
            baseEngineTemplate = null; sportEngineTemplate = null
            // The event fires only when sound stays on across a vehicle change. Turning sound on
            // is reported separately by setAudioEnabled.
            if (wasSoundOn && preset.label != previousLabel) {
                MonitoringContract.playbackAttributes(
                    activeProductPublicId,
                    activeContentVersion,
                )?.let { attributes ->
                    UsageMonitor.event("playback.started", attributes)
                }
            }
            true
        } catch (error: Exception) {
            // Any exception from manager.setPreset or the asset lookups leaves the runtime with no
            // vehicle, no content ids, sound off and authorization false. Callers then see false
            // and stop.
            Log.e(TAG, "não foi possível carregar o preset; áudio desativado", error)
            soundOn = false
            manager.setSoundOn(false)
            vehicle = null
            activeProductPublicId = null
            activeContentVersion = null
            factoryPreset = null
            vehicleCylinders = 0
            baseEngineTemplate = null
            sportEngineTemplate = null
            audioAuthorizationMutable.value = false
            false
        }
    }

    /**
     * The steps run in a fixed order: load the preset into the manager, snapshot its factory JSONs
     * before a user preset overwrites them, remember this vehicle as the last one, apply the saved
     * or factory preset, then re-derive engine params and the model preset from the manager's
     * resulting state.
     */
    fun activateVehicle(
        context: Context,
        preset: AudioPreset,
        productPublicId: String? = null,
        contentVersion: String? = null,
    ) {
        if (!loadVehicle(preset, productPublicId, contentVersion)) return
        val (gains, eq) = AudioAssets.defaultAudio(preset)
        val factory = VehiclePreset(
            engineBaseJson = manager.engineBaseJson(),
            engineSportJson = manager.engineSportJson(),
            outputs = listOf(OutputConfig(true, 0, -1, gains, eq)),
            globalEq = AudioAssets.defaultGlobalEq(preset),
            voiceLayers = manager.voiceLayers,
        )
        // The factory snapshot must be taken before applyPreset, because the manager's engine
        // JSONs change once a saved user preset is applied.
        rememberFactoryPreset(factory)

        val vKey = PresetStore.vehicleKey(preset)
        PresetStore.setLastVehicleKey(context, vKey)
        // Restaura o último preset SALVO deste veículo (se houver); senão o ponto de partida de fábrica.
        // Reusa o applyPreset já existente — sem caminho paralelo de aplicação.
        val restored = PresetStore.lastPresetName(context, vKey)
            ?.let { n -> PresetStore.load(context, vKey, n) }
        // If no preset name is saved, or the named one fails to load, the factory snapshot is
        // applied instead.
        manager.applyPreset(restored ?: factory, AudioRouting.outputDevices(context))
        // This must follow applyPreset, because it parses the engine JSONs that the applied preset
        // just installed in the manager.
        refreshEngineParams()
        applySavedModelPreset(context, preset)
    }

    fun applySavedModelPreset(context: Context, preset: AudioPreset): String {
        // An asset with no model presets still gets the single name "default", so first() below
        // always succeeds.
        val available = AudioAssets.modelPresetNames(preset).toList().ifEmpty { listOf("default") }
        val vKey = PresetStore.vehicleKey(preset)
        // A saved name that no longer exists in the asset falls back to the first available one.
        // The choice is written back so the stored value stays valid.
        val selected = PresetStore.lastModelPresetName(context, vKey)
            ?.takeIf(available::contains)
            ?: available.first()
        manager.setModelPreset(selected)
        PresetStore.setLastModelPresetName(context, vKey, selected)
        return selected
    }

    fun rememberFactoryPreset(preset: VehiclePreset) {
        factoryPreset = preset
    }

    /**
     * Re-adaptation only happens when both templates exist, that is, after refreshEngineParams
     * parsed valid JSONs. The hub push is skipped before start() has created the hub.
     */
    fun applySimulationVehicle(config: SimVehicleConfig) {
        simulationVehicle = config
        val base = baseEngineTemplate
        val sport = sportEngineTemplate
        if (base != null && sport != null) applyAdaptedEngineParams(base, sport)
        if (::hub.isInitialized) pushSimParams()
    }

    /* Re-deriva base/sport do motor em uso a partir dos JSONs do manager (sport ausente → base). Com
       ambos válidos, guarda-os como TEMPLATES e aplica a versão adaptada ao veículo simulado. */
    fun refreshEngineParams() {
        // A null engine JSON is parsed as an empty string; no parsed params are then published.
        val base = EngineParams.parse(manager.engineJson ?: "")
        // If the sport JSON is missing or unparsable, base is reused for sport. If base itself
        // fails, sport is also null and both fields are published as null below.
        val sport = EngineParams.parse(manager.engineSportJson ?: "") ?: base
        if (base != null && sport != null) {
            baseEngineTemplate = base; sportEngineTemplate = sport
            applyAdaptedEngineParams(base, sport)
            return
        }
        // This point is reached only when parsing failed. The templates keep their earlier values,
        // or the nulls set by loadVehicle.
        engineBase = base; engineSport = sport
    }

    /* Memoriza base/sport recebidos como templates, publica em `engineBase/engineSport` as versões
       adaptadas (adaptedForVmax + adaptedForVehiclePower) e envia os JSONs adaptados ao manager. */
    fun applyEngineParams(base: EngineParams, sport: EngineParams) {
        baseEngineTemplate = base
        sportEngineTemplate = sport
        applyAdaptedEngineParams(base, sport)
    }

    /**
     * Adaptation is always applied to the unadapted templates, so repeated calls for different
     * simulated vehicles do not compound the scaling.
     */
    private fun applyAdaptedEngineParams(base: EngineParams, sport: EngineParams) {
        val adaptedBase = base.adaptedForVmax(manifestVmax, simulationVehicle.topSpeedKmh).adaptedForVehiclePower(simulationVehicle)
        val adaptedSport = sport.adaptedForVmax(manifestVmax, simulationVehicle.topSpeedKmh).adaptedForVehiclePower(simulationVehicle)
        engineBase = adaptedBase
        engineSport = adaptedSport
        manager.setEngineConfigs(adaptedBase.toJson(), adaptedSport.toJson())
    }

    /** Inicia (idempotente) a fonte de telemetria e o loop de áudio. O loop vive no escopo do processo. */
    @Synchronized
    fun start(context: Context, manageAudioForegroundShare: Boolean = true) {
        // Only the application context is kept, so the singleton does not hold an Activity.
        appContext = context.applicationContext
        val h = ensureHub(context.applicationContext)
        h.start()
        // The vehicle API's speed availability is read right after hub.start() and cleared again
        // by stop().
        bydApiAvailable = h.vehicleApi.speedAvailable
        bydApiChecked = true
        inclineSensor = (inclineSensor ?: InclineSensor(context.applicationContext)).also { it.start() }
        // Registering the observer again replaces the previous callback on the engine.
        attachAudioObserver()
        syncFromHub()
        promoteLocationIfNeeded()
        // Restoring the vehicle happens once per process. A later start(), for example after
        // stop(), keeps the current vehicle.
        if (!initialized) {                       // primeira vez no processo: último preset + aplica
            restoreLastPreset(context.applicationContext)
            initialized = true
        }
        // Auto sound (not for the service's cluster overlay commands) still goes through
        // setAudioEnabled, so it only turns on when a vehicle is selected and allowed.
        if (manageAudioForegroundShare && PresetStore.autoStartSound(context.applicationContext))
            setAudioEnabled(true)
        // Repeated start() calls refresh hub state but never launch a second loop while one is
        // running.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch { telemetryLoop() }
    }

    /** Para a telemetria e o som. O início automático do som respeita a preferência salva em [start]. */
    @Synchronized
    fun stop() {
        loopJob?.cancel(); loopJob = null
        // Detaching the observer stops new PCM analyses. One already in flight may still post a
        // frame afterwards.
        manager.primary.engine.setPcmObserver(null); audioFrame = null
        if (::hub.isInitialized) hub.stop()
        inclineSensor?.stop()
        bydApiChecked = false
        bydApiAvailable = false
        // When sound was on, this emits playback.stopped and cancels any license fade.
        setAudioEnabled(false)
        audioAuthorizationMutable.value = false
    }

    /* DESLIGA o som ANTES de soltar o veículo e limpa o conteúdo ativo e a autorização. */
    fun releaseVehicle() {
        setAudioEnabled(false)
        vehicle = null
        activeProductPublicId = null
        activeContentVersion = null
        factoryPreset = null
        refreshAudioAuthorization(null)
    }

    /* Liga o som só se houver veículo selecionado que possa ser ativado (canActivate); cancela um fade de
       licença em andamento e registra início/fim da reprodução quando o estado muda. */
    fun setAudioEnabled(on: Boolean) {
        val was = soundOn
        // The bumped generation makes a running license fade skip its cleanup. The factor is reset
        // to 1 on the next line right away.
        licenseFadeGeneration += 1L; licenseFadeJob?.cancel(); licenseFadeJob = null
        manager.setTransientMasterFactor(1f)
        val selected = vehicle
        // Example: on = true with a selected preset that canActivate rejects gives soundOn =
        // false. A null appContext, meaning start() has not run, also gives false.
        val acceptedForCurrentSession = on && selected != null && appContext?.let {
            AudioAssets.canActivate(it, selected)
        } == true
        soundOn = acceptedForCurrentSession
        manager.setSoundOn(acceptedForCurrentSession)
        val preset = selected
        refreshAudioAuthorization(preset)
        // Events are emitted only on an actual change, so setting the same state twice logs
        // nothing.
        if (was != soundOn) {
            MonitoringContract.playbackAttributes(
                activeProductPublicId,
                activeContentVersion,
            )?.let { attributes ->
                UsageMonitor.event(
                    if (soundOn) "playback.started" else "playback.stopped",
                    attributes,
                )
            }
        }
    }

    /**
     * Defaults to the current vehicle. Passing null, or calling it before start() sets appContext,
     * publishes false.
     */
    fun refreshAudioAuthorization(selected: AudioPreset? = vehicle) {
        val context = appContext
        audioAuthorizationMutable.value =
            selected != null && context != null && AudioAssets.canActivate(context, selected)
    }

    /**
     * Paths are compared in canonical form. Files whose canonical path cannot be resolved are
     * dropped, and if none remain nothing happens.
     */
    fun invalidateInstalledPackageFiles(files: Collection<File>) {
        val invalidPaths = files.mapNotNull { file -> runCatching { file.canonicalPath }.getOrNull() }.toSet()
        if (invalidPaths.isEmpty()) return
        // All checks and state changes run on the main dispatcher, the same thread that writes
        // vehicle and soundOn elsewhere.
        uiScope.launch {
            // Only sample-based presets have a directory. Other preset kinds, or no selection, are
            // left untouched.
            val selected = vehicle as? AudioPreset.Samples ?: return@launch
            val selectedPath = runCatching { File(selected.dir).canonicalPath }.getOrNull() ?: return@launch
            if (selectedPath !in invalidPaths) return@launch

            // The generation is captured so the fade's cleanup can tell whether a newer
            // setAudioEnabled or invalidation has replaced it.
            licenseFadeGeneration += 1L
            val generation = licenseFadeGeneration
            licenseFadeJob?.cancel()
            audioAuthorizationMutable.value = false
            soundOn = false
            // If output is not running, nothing can be heard, so sound is switched off at once
            // without a fade.
            if (!manager.isRunning) {
                manager.setSoundOn(false)
                manager.setTransientMasterFactor(1f)
                return@launch
            }
            // Fade-out em LICENSE_FADE_STEPS passos antes de desligar a saída.
            licenseFadeJob = launch {
                try {
                    repeat(LICENSE_FADE_STEPS) { step ->
                        manager.setTransientMasterFactor(1f - ((step + 1).toFloat() / LICENSE_FADE_STEPS))
                        delay(LICENSE_FADE_STEP_MILLIS)
                    }
                    manager.setSoundOn(false)
                } finally {
                    // On cancellation by setAudioEnabled the generation has already moved on, so
                    // this block leaves that call's gain and job reference in place.
                    if (licenseFadeGeneration == generation) {
                        manager.setTransientMasterFactor(1f)
                        licenseFadeJob = null
                    }
                }
            }
        }
    }

    /** Troca a origem de telemetria (DEMO ↔ API). */
    fun setSource(kind: TelemetryKind) {
        // Does nothing before start(), because the hub needs the stored application context.
        val ctx = appContext ?: return
        ensureHub(ctx).select(kind)
        syncFromHub()
        promoteLocationIfNeeded()
    }

    /** Alterna o modo automático da simulação. */
    fun setSimMode(auto: Boolean) {
        if (!::hub.isInitialized) return
        // Pedal values are read back from the hub instead of trusting the arguments, so the UI
        // shows what the demo source actually holds.
        hub.demo.auto = auto; simAuto = auto
        simThrottle = hub.demo.throttle; simBrake = hub.demo.brake
    }

    fun setSimPedals(throttle: Float = simThrottle, brake: Float = simBrake) {
        if (!::hub.isInitialized) return
        hub.demo.throttle = throttle; hub.demo.brake = brake
        // Reading the values back from the hub reflects any adjustment the demo source applies to
        // them.
        simThrottle = hub.demo.throttle; simBrake = hub.demo.brake
    }

    /** Após o usuário conceder permissões, a Activity pede uma re-resolução de origem. */
    fun refreshTelemetryPermissions() {
        if (appContext == null || !::hub.isInitialized) return
        hub.refreshPermissions()
        syncFromHub()
        promoteLocationIfNeeded()
    }

    /**
     * The hub is created lazily once per process and reused by later starts and source changes.
     */
    private fun ensureHub(context: Context): TelemetryHub {
        if (!::hub.isInitialized) hub = TelemetryHub(context.applicationContext)
        return hub
    }

    /** Observa o PCM do motor principal para alimentar `audioFrame`: no máximo uma análise a cada 40 ms,
     *  uma por vez, usando o canal esquerdo do PCM estéreo. */
    private fun attachAudioObserver() {
        // The callback runs on the audio engine's thread. The compareAndSet on the timestamp lets
        // only one caller claim each 40 ms window, and the busy flag skips frames while an
        // analysis is still running.
        manager.primary.engine.setPcmObserver { pcm ->
            val now = System.nanoTime()
            val last = lastAudioAnalysisNanos.get()
            if (now - last >= 40_000_000L && lastAudioAnalysisNanos.compareAndSet(last, now) &&
                audioAnalysisBusy.compareAndSet(false, true)
            ) {
                // The engine may reuse its buffer after the callback returns, so analysis works on
                // a copy.
                val snapshot = pcm.copyOf()
                audioAnalysisScope.launch {
                    try {
                        // Even indices of interleaved stereo are kept. Example: 8 samples L0 R0 L1
                        // R1 L2 R2 L3 R3 become the 4 values L0 L1 L2 L3. An odd trailing sample
                        // is dropped.
                        val mono = FloatArray(snapshot.size / 2) { index -> snapshot[index * 2] }
                        val frame = BranoRelAudioFrame.fromPcm(mono)
                        // The frame is analysed on the Default dispatcher but published on the
                        // main thread.
                        uiScope.launch { audioFrame = frame }
                    } finally {
                        audioAnalysisBusy.set(false)
                    }
                }
            }
        }
    }

    /** Copia o estado vivo do hub para os campos observáveis da UI. */
    private fun syncFromHub() {
        if (!::hub.isInitialized) return
        sourceKind = hub.kind; sourceStatus = hub.status
        // Every source other than the vehicle API, including GPS-based ones, counts as simulated.
        simulated = hub.activeKind != TelemetryKind.VEHICLE_API
        simAuto = hub.demo.auto; simThrottle = hub.demo.throttle
        simBrake = hub.demo.brake; simPowerKw = hub.demo.powerKw
    }

    /** Empurra os parâmetros SIMULADOS do esporte efetivo p/ a simulação do hub. Chamado a cada tique
     *  em DEMO (antes de hub.read); o efeito aparece na leitura seguinte. */
    private fun pushSimParams() {
        // The effective sport mode picks the sport params. If they are null it falls back to base,
        // and with neither set nothing is pushed.
        val p = (if (sportActive) engineSport else engineBase) ?: engineBase ?: return
        hub.demo.params =
            SimParams(
                maxPowerKw = p.simMaxPowerKw,
                coastRegenKw = p.simCoastRegenKw,
                brakeRegenKw = p.simBrakeRegenKw,
                powerResponseS = p.simPowerResponseS,
                vmaxKmh = simulationVehicle.topSpeedKmh,
                vehicle = simulationVehicle,
            )
    }

    /** Promove o serviço de primeiro plano para `location` quando a origem ativa precisa (GPS). */
    private fun promoteLocationIfNeeded() {
        val ctx = appContext ?: return
        // Once the service already has the location type it is not promoted again.
        if (DriveNoiseService.hasLocationType) return
        if (!::hub.isInitialized) return
        if (hub.wantsLocationForeground() && hasLocationPermission(ctx))
            DriveNoiseService.promoteLocation(ctx)
    }

    /** Na primeira configuração, restaura o último preset salvo do último veículo. */
    private fun restoreLastPreset(context: Context) {
        // Only presets that can be activated are candidates, so a remembered vehicle that is no
        // longer allowed is skipped.
        val presets = AudioAssets.load(context).filter { AudioAssets.canActivate(context, it) }
        if (presets.isEmpty()) return
        val savedKey = PresetStore.lastVehicleKey(context)
        // If the saved key matches no candidate, the first activatable preset is used.
        val preset = presets.firstOrNull { PresetStore.vehicleKey(it) == savedKey } ?: presets.first()
        if (!loadVehicle(preset)) return
        val (gains, eq) = AudioAssets.defaultAudio(preset)
        // Same factory snapshot as activateVehicle, built from the manager's JSONs before any
        // saved preset is applied. The last-vehicle key is not rewritten here.
        val factory = VehiclePreset(manager.engineBaseJson(), manager.engineSportJson(), listOf(OutputConfig(true, 0, -1, gains, eq)), AudioAssets.defaultGlobalEq(preset), manager.voiceLayers)
        rememberFactoryPreset(factory)
        val vKey = PresetStore.vehicleKey(preset)
        val restored = PresetStore.lastPresetName(context, vKey)?.let { PresetStore.load(context, vKey, it) }
        manager.applyPreset(restored ?: factory, AudioRouting.outputDevices(context))
        refreshEngineParams()
        applySavedModelPreset(context, preset)
    }

    /** Loop de telemetria: lê o hub a cada tique, alimenta o áudio e publica a telemetria na UI. */
    private suspend fun telemetryLoop() {
        // The loop assumes the hub exists; start() creates it before launching the loop.
        var last = System.nanoTime()
        /* Detector de borda do esporte EFETIVO (real OU manual): só chama setDriveMode na mudança. */
        var lastSport: Boolean? = null
        while (coroutineContext.isActive) {
            val now = System.nanoTime()
            // A normal 50 ms tick gives dt ≈ 0.05. A 1 s stall is clamped to 0.2 and a zero gap to
            // 0.001, so the simulation and audio never receive huge or zero steps.
            val dt = ((now - last) / 1e9f).coerceIn(0.001f, 0.2f)
            // Empurra os parâmetros simulados ANTES da leitura, para a simulação usar os do esporte EFETIVO.
            if (sourceKind == TelemetryKind.DEMO) pushSimParams()
            val frame = hub.read(dt)
            syncFromHub()
            // With no frame, the loop waits and advances last, so the gap does not inflate the
            // next dt.
            if (frame == null) { delay(50L); last = now; continue }

            val sample = frame.sample; val extras = frame.extras
            // Incline in degrees when the device has a gravity or acceleration sensor, else null.
            val inclineDeg = inclineSensor?.takeIf { it.available }?.inclineDeg()
            // Power comes from real extras first, then the frame's instant power, then the last
            // published value. The final argument is the incline, 0f without a sensor.
            manager.update(sample.speedKmh, sample.throttle, sample.brake, extras?.powerRealKw ?: frame.instantPowerKw ?: telemetry.powerKw, inclineDeg ?: 0f)

            /* Esporte EFETIVO: DRIVE_MODE real prevalece; senão o manual (fallback). */
            val sport = when (extras?.driveMode) {
                DriveMode.SPORT -> true
                DriveMode.NORMAL, DriveMode.ECO -> false
                else -> manualSport
            }
            // lastSport starts null, so the first tick always sends the mode. After that only
            // changes are sent.
            if (sport != lastSport) {
                manager.setDriveMode(sport)
                lastSport = sport
            }
            // The manager advances after receiving inputs and mode, so rpm, gear and load read
            // below reflect this tick.
            manager.tick(dt)

            /* Computa no Default (NÃO na Main). */
            val computed = computer.compute(
                sample, extras?.realRpm, extras?.gearReal, extras?.gearPosition,
                extras?.powerRealKw, inclineDeg, extras?.unitIsHp == true,
                manager.rpm(), manager.gear(),
                manager.load(), manager.signedLoad(), dt,
                extras?.driveMode,
            )
            // Publica na Main, enriquecendo com os dados do veículo do mesmo instantâneo (null em sim/demo) e a hora.
            uiScope.launch {
                // Vehicle-only fields come from this tick's extras. In demo they are null, which
                // clears any earlier values.
                telemetry = computed.copy(
                    batteryTemperatureC = extras?.batteryTemperatureC, socPercent = extras?.batteryPercent,
                    rangeKm = extras?.rangeKm, odometerKm = extras?.odometerKm, body = extras?.body,
                    tripAKm = extras?.tripAKm, tripBKm = extras?.tripBKm,
                    clock = systemClockText(),
                    batteryHealthPercent = extras?.batteryHealthPercent,
                    cellMinVolts = extras?.cellMinVolts, cellMaxVolts = extras?.cellMaxVolts,
                    auxBatteryVolts = extras?.auxBatteryVolts,
                )
                // The timestamp is set together with the telemetry in the same main-thread block,
                // so readers can judge how fresh the telemetry is.
                telemetryPublishedAtMillis = SystemClock.elapsedRealtime()
            }
            // About 20 iterations per second plus processing time. dt above measures the real
            // interval instead of assuming 50 ms.
            delay(50L)
            last = now
        }
    }

    /** Fabricante do perfil do veículo: BYD quando a API do veículo está disponível; senão, Generic. */
    val vehicleProfileManufacturer: String get() = if (bydApiAvailable) "BYD" else "Generic"
}
