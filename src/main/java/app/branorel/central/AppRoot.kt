/*
 * The app's root screen under MainActivity. It walks the onboarding gates in order, each shown
 * until its condition holds: the permissions (re-read on every resume through
 * permissionRefreshRevision), the first telemetry read, the platform connection, the telemetry
 * warning when the car's vehicle API is absent (until acknowledged), and the vehicle profile. Then
 * it shows the garage, joined to the runtimes: the catalog's vehicle sounds (GarageCatalogRuntime
 * with the installed packages) and their buttons (DriveNoiseRuntime, PlatformRuntime), My Car
 * from the live telemetry, the cluster displays and the settings. Over the garage come the
 * dialogs: pairing (mandatory while the device is unclaimed), the purchase of a sound (pairing
 * first when the device has no account yet) and the app update. Repeated taps on the logo open the
 * hidden tools: the audio outputs, the engine editor and the instruments.
 */
package app.branorel.central

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.branorel.central.audio.AudioAssets
import app.branorel.central.audio.AudioRouting
import app.branorel.central.audio.EngineParams
import app.branorel.central.audio.PresetStore
import app.branorel.central.byd.CarApi
import app.branorel.central.evsoundcast.projection.BranorelCast
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.cluster.ClusterDisplaysScreen
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.platform.PlatformRuntime
import app.branorel.central.platform.PlatformStatusCode
import app.branorel.central.platform.PlatformUiState
import app.branorel.central.platform.catalog.GarageCatalogRuntime
import app.branorel.central.platform.download.DownloadStatusCode
import app.branorel.central.platform.shouldShowPairing
import app.branorel.central.platform.stringResource
import app.branorel.central.telemetry.TelemetryKind
import app.branorel.central.telemetry.VehicleProfileRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun AppRoot(carApi: CarApi, permissionRefreshRevision: Int) {
    val context = LocalContext.current
    val platform by PlatformRuntime.state.collectAsStateWithLifecycle()
    val profiles by VehicleProfileRuntime.state.collectAsStateWithLifecycle()
    // Bumped on every resume and after every permission answer, so the grants are read again.
    var permissionKey by remember { mutableIntStateOf(0) }
    LaunchedEffect(permissionRefreshRevision) { permissionKey++ }
    val permissions = remember(permissionKey) { OnboardingPermissionState.read(context) }
    var warningAcknowledged by remember { mutableStateOf(TelemetryOnboardingStore.isApiWarningAcknowledged(context)) }
    // Once the first read tells whether the car's vehicle API answers, the profiles are those of
    // its manufacturer.
    LaunchedEffect(DriveNoiseRuntime.bydApiChecked) {
        if (DriveNoiseRuntime.bydApiChecked) VehicleProfileRuntime.refresh(DriveNoiseRuntime.vehicleProfileManufacturer)
    }
    when {
        !permissions.isComplete -> OnboardingPermissionScreen(context, permissionKey) {
            permissionKey++
            DriveNoiseRuntime.refreshTelemetryPermissions()
        }
        !DriveNoiseRuntime.bydApiChecked -> OnboardingTelemetryLoadingScreen()
        // A device never provisioned waits for the platform; one provisioned before starts
        // offline.
        !platform.localProvisioned && platform.status in CONNECTING -> OnboardingConnectionScreen(
            platform.error?.let { stringResource(it.stringResource()) },
        )
        !DriveNoiseRuntime.bydApiAvailable && !warningAcknowledged -> OnboardingTelemetryWarningScreen {
            TelemetryOnboardingStore.acknowledgeApiWarning(context)
            DriveNoiseRuntime.setSource(TelemetryKind.GPS)
            warningAcknowledged = true
        }
        profiles.selected == null -> OnboardingVehicleScreen(profiles, VehicleProfileRuntime::select)
        else -> Garage(platform)
    }
}

/** Platform states in which a device without an account is still connecting. */
private val CONNECTING = setOf(PlatformStatusCode.LOADING, PlatformStatusCode.OFFLINE, PlatformStatusCode.ERROR)

@Composable
private fun Garage(platform: PlatformUiState) {
    val context = LocalContext.current
    val labels = remember(context) { BranoRelGarageLabels.from(context) }
    val catalog by GarageCatalogRuntime.state.collectAsStateWithLifecycle()
    val installed by produceState(emptyMap<String, InstalledSound>(), platform.installedPackageRevision) {
        value = withContext(Dispatchers.IO) { loadInstalledSounds(context) }
    }
    val entries = remember(catalog.products, installed, platform, labels) {
        centralVehicleEntries(context, catalog.products, installed, platform, labels)
    }
    val section = remember { mutableStateOf(BranoRelGarageDestination.Cars) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var activatingId by remember { mutableStateOf<String?>(null) }
    var activationError by remember { mutableStateOf<BranoRelVehicleActivationError?>(null) }
    var purchaseId by remember { mutableStateOf<String?>(null) }
    var hiddenTools by remember { mutableStateOf(false) }
    var autoStart by remember { mutableStateOf(PresetStore.autoStartSound(context)) }
    // The playing vehicle is the entry whose preset the runtime holds while the sound is on.
    val playing = DriveNoiseRuntime.vehicle
    val activeEntry = entries.firstOrNull { it.preset != null && it.preset.label == playing?.label }
        ?.takeIf { DriveNoiseRuntime.soundOn }
    val selectedIndex = entries.indexOfFirst { it.id == (selectedId ?: activeEntry?.id) }.coerceAtLeast(0)
    val selected = entries.getOrNull(selectedIndex)
    var modelPreset by remember(playing) {
        mutableStateOf(playing?.let { PresetStore.lastModelPresetName(context, PresetStore.vehicleKey(it)) })
    }
    val downloading = platform.downloadProductId?.takeIf { platform.downloadStatus in DOWNLOAD_RUNNING }
    val downloadError = platform.downloadProductId
        ?.takeIf { platform.downloadStatus == DownloadStatusCode.FAILED }
        ?.let { BranoRelVehicleActivationError(it, stringResource(R.string.catalog_download_failed)) }
    val telemetry = DriveNoiseRuntime.telemetry
    val myCar = telemetry.toMyCarSnapshot()
    val myCarTrend = rememberMyCarTrend(myCar)
    val status by produceState(BranoRelGarageStatus(), telemetry.clock) {
        while (true) {
            value = garageStatus(context, telemetry.clock)
            delay(GARAGE_STATUS_REFRESH_MS)
        }
    }
    val castManager = remember(context) { BranorelCast.get(context) }
    val clusterPreferences = remember(context) { ClusterPreferences(context) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        with(
            BranoRelVehicleSelectionScreenContent(
                fontScale = LocalDensity.current.fontScale,
                status = status,
                labels = labels,
                fontFamily = FontFamily.Default,
                appLogo = { modifier ->
                    Image(
                        painter = painterResource(R.drawable.branorel_splash_logo),
                        contentDescription = stringResource(R.string.app_name),
                        modifier = modifier,
                        contentScale = ContentScale.Fit,
                    )
                },
                sectionState = section,
                onNavigate = { destination ->
                    if (destination == BranoRelGarageDestination.Home) {
                        openHome(context)
                    } else {
                        UsageMonitor.event("menu.opened", mapOf("menu" to destination.menuValue))
                    }
                },
                onLogoActivated = { hiddenTools = true },
                showNavigation = true,
                sections = GARAGE_SECTIONS,
                displaysContent = { modifier -> ClusterDisplaysScreen(castManager, clusterPreferences, modifier) },
                settingsContent = { modifier, close ->
                    SettingsPane(
                        modifier = modifier,
                        onClose = close,
                        fontFamily = FontFamily.Default,
                        onDisconnect = if (platform.localProvisioned) {
                            { done -> PlatformRuntime.signOut(context) { done() } }
                        } else {
                            null
                        },
                    )
                },
                myCar = myCar,
                myCarTrend = myCarTrend,
                selected = selected?.vehicle,
                isCatalogLoading = catalog.loading,
                active = activeEntry?.vehicle,
                activeVehicleId = activeEntry?.id,
                activatingVehicleId = activatingId,
                activationError = activationError ?: downloadError,
                downloadingVehicleId = downloading,
                downloadActionLabel = downloading?.let { downloadLabel(platform) },
                downloadCanBeCanceled = platform.downloadStatus in DOWNLOAD_CANCELABLE,
                onCancelDownload = PlatformRuntime::cancelPackageDownload,
                onActivateSound = { id ->
                    val entry = entries.firstOrNull { it.id == id }
                    val preset = entry?.preset
                    activationError = null
                    if (preset != null) {
                        activatingId = id
                        DriveNoiseRuntime.activateVehicle(context, preset, entry.productPublicId, entry.contentVersion)
                        DriveNoiseRuntime.setAudioEnabled(true)
                        activatingId = null
                        if (!DriveNoiseRuntime.soundOn) {
                            activationError = BranoRelVehicleActivationError(id, labels.soundUnavailable)
                        }
                    }
                },
                onPurchaseSound = { id -> purchaseId = id },
                onDownloadSound = PlatformRuntime::beginPackageDownload,
                onDeactivateSound = { DriveNoiseRuntime.setAudioEnabled(false) },
                selectedIndex = selectedIndex,
                vehicles = entries.map { it.vehicle },
                onVehicleSelected = { id -> selectedId = id },
                artwork = { vehicle, role, modifier -> VehicleArtwork(vehicle, role, modifier) },
                modelPresetNames = playing?.let(AudioAssets::modelPresetNames).orEmpty(),
                selectedModelPreset = modelPreset,
                onModelPresetSelected = { name ->
                    playing?.let { preset ->
                        DriveNoiseRuntime.manager.setModelPreset(name)
                        PresetStore.setLastModelPresetName(context, PresetStore.vehicleKey(preset), name)
                        modelPreset = name
                    }
                },
                autoStartSound = autoStart,
                onAutoStartSoundChange = { enabled ->
                    PresetStore.setAutoStartSound(context, enabled)
                    autoStart = enabled
                },
            ),
        ) { invoke() }
    }

    // A purchase needs an account: an unpaired device pairs first, for this product.
    purchaseId?.let { id ->
        val name = entries.firstOrNull { it.id == id }?.vehicle?.displayName ?: id
        if (platform.localProvisioned) {
            PurchaseDialog(productId = id, productName = name, onDismiss = { purchaseId = null })
        } else {
            PairingDialog(onDismiss = { purchaseId = null }, purchaseProductId = id, purchaseProductName = name)
        }
    }
    if (purchaseId == null && shouldShowPairing(platform.localProvisioned, platform.deviceStatus)) {
        PairingDialog(onDismiss = {}, isMandatory = true)
    }
    AppUpdateDialog()
    if (hiddenTools) HiddenTools(onClose = { hiddenTools = false })
}

private val GARAGE_SECTIONS = setOf(
    BranoRelGarageDestination.Cars,
    BranoRelGarageDestination.MyCar,
    BranoRelGarageDestination.Displays,
    BranoRelGarageDestination.Settings,
)
private val DOWNLOAD_RUNNING = setOf(DownloadStatusCode.AUTHORIZED, DownloadStatusCode.DOWNLOADING, DownloadStatusCode.VALIDATING)
private val DOWNLOAD_CANCELABLE = setOf(DownloadStatusCode.AUTHORIZED, DownloadStatusCode.DOWNLOADING)
private const val GARAGE_STATUS_REFRESH_MS = 10_000L

@Composable
private fun downloadLabel(platform: PlatformUiState): String {
    val percent = if (platform.downloadTotalBytes > 0) (platform.downloadedBytes * 100 / platform.downloadTotalBytes).toInt() else 0
    return when (platform.downloadStatus) {
        DownloadStatusCode.DOWNLOADING -> stringResource(R.string.catalog_download_cancel_progress, percent)
        DownloadStatusCode.VALIDATING -> stringResource(R.string.catalog_download_validating)
        else -> stringResource(R.string.catalog_download_cancel_preparing)
    }
}

/** A vehicle's artwork for a role (its fallback when the first is missing), or its car glyph. */
@Composable
private fun VehicleArtwork(vehicle: BranoRelVehicleUi, role: BranoRelVehicleArtworkRole, modifier: Modifier) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, vehicle.artwork, role) {
        value = vehicle.artwork.keyFor(role)?.let { loadAssetVehicleArtwork(context, it) }
            ?: vehicle.artwork.fallbackKeyFor(role)?.let { loadAssetVehicleArtwork(context, it) }
    }
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(GarageColors.PanelDeep), contentAlignment = Alignment.Center) {
            GarageGlyph(GarageGlyphType.Car, GarageColors.Border, Modifier.fillMaxSize(0.4f))
        }
    }
}

/** The head unit's clock (the car's when it gives one) and its Bluetooth, Wi-Fi and mobile links. */
private fun garageStatus(context: Context, carClock: String?): BranoRelGarageStatus {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = connectivity?.let { runCatching { it.getNetworkCapabilities(it.activeNetwork) }.getOrNull() }
    val bluetooth = runCatching {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        adapter?.isEnabled == true &&
            listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET).any {
                adapter.getProfileConnectionState(it) == BluetoothProfile.STATE_CONNECTED
            }
    }.getOrNull()
    return BranoRelGarageStatus(
        time = carClock ?: systemClockText(),
        bluetoothConnected = bluetooth,
        wifiConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
        mobileConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
    )
}

/** Home leaves the app for the head unit's launcher. */
private fun openHome(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * The tools the logo taps unlock, full screen over the garage: the audio outputs, the engine
 * editor (with the playing vehicle's tuning) and the instruments.
 */
@Composable
private fun HiddenTools(onClose: () -> Unit) {
    val context = LocalContext.current
    var tool by remember { mutableIntStateOf(0) }
    var devices by remember { mutableStateOf(AudioRouting.outputDevices(context)) }
    Column(Modifier.fillMaxSize().background(GarageColors.Background)) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf(
                stringResource(R.string.garage_audio),
                appText("Motor", "Engine"),
                appText("Instrumentos", "Instruments"),
            ).forEachIndexed { index, name ->
                TextButton(onClick = { tool = index }, enabled = tool != index) { Text(name) }
            }
            Box(Modifier.weight(1f))
            OutlinedButton(onClick = onClose) { Text(stringResource(R.string.settings_close_advanced)) }
        }
        Box(Modifier.weight(1f)) {
            when (tool) {
                0 -> AdvancedAudioScreen(
                    manager = DriveNoiseRuntime.manager,
                    devices = devices,
                    onRefresh = { devices = AudioRouting.outputDevices(context) },
                    onClose = onClose,
                )
                1 -> {
                    val base = DriveNoiseRuntime.engineBase
                    val sport = DriveNoiseRuntime.engineSport ?: base
                    if (base == null || sport == null) {
                        Text(stringResource(R.string.garage_sound_unavailable), Modifier.padding(24.dp), color = GarageColors.Muted)
                    } else {
                        EngineEditor(
                            initialBase = base,
                            initialSport = sport,
                            live = EngineLive(
                                rpm = { DriveNoiseRuntime.telemetry.rpm },
                                speedKmh = { DriveNoiseRuntime.telemetry.speedKmh },
                                throttle = { DriveNoiseRuntime.telemetry.throttle },
                            ),
                            onApply = { baseJson, sportJson ->
                                val edited = EngineParams.parse(baseJson)
                                if (edited != null) DriveNoiseRuntime.applyEngineParams(edited, EngineParams.parse(sportJson) ?: edited)
                            },
                            onReset = {
                                val factory = DriveNoiseRuntime.factoryPreset
                                val factoryBase = factory?.let { EngineParams.parse(it.engineBaseJson) }
                                if (factoryBase != null) {
                                    DriveNoiseRuntime.applyEngineParams(factoryBase, EngineParams.parse(factory.engineSportJson) ?: factoryBase)
                                }
                            },
                            onClose = onClose,
                        )
                    }
                }
                else -> VehicleInstruments(
                    telemetry = DriveNoiseRuntime.telemetry,
                    maxRpm = DriveNoiseRuntime.engineBase?.redlineRpm ?: DEFAULT_REDLINE_RPM,
                    maxSpeedKmh = DriveNoiseRuntime.simulationVehicle.topSpeedKmh,
                    maxPowerKw = DriveNoiseRuntime.simulationVehicle.peakPowerKw,
                    sportMode = DriveNoiseRuntime.sportActive,
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                )
            }
        }
    }
}

private const val DEFAULT_REDLINE_RPM = 7_000f
