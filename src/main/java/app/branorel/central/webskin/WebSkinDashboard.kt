/*
 * Shows a driving dashboard either as a web skin inside a WebView or as the Compose `fallback`.
 * First it checks for a platform block, then loads the skin manifest, reloading when the skin id
 * or the developer reload counter changes. For a valid manifest it hands off to `WebSkinHost`. The
 * host keeps the WebView hidden until the page gets its config and an `"enter"` lifecycle call. It
 * then streams encoded frames with at most one in flight. If the renderer is lost or is not
 * isolated, `WebSkinRuntimeGuard` decides whether to block the skin, which shows the fallback, or
 * to recreate the WebView after a delay.
 */
package app.branorel.central.webskin

import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import app.branorel.central.AppLanguagePreferences

import com.branorel.ui.BranoRelAudioFrame
import com.branorel.ui.BranoRelDialConfig
import com.branorel.ui.BranoRelDriveMode
import com.branorel.ui.BranoRelTelemetry

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Log tag for the container size, renderer and fallback messages below.
 */
private const val TAG = "BRANOREL_WEB_SKIN"

/** Relógio de parede da telemetria, quando fornecido; null se ausente. */
val LocalWebSkinTelemetryClock: ProvidableCompositionLocal<(() -> Long)?> = staticCompositionLocalOf { null }

/**
 * Hospedeiro do modo WEB_SKIN: carrega a skin num WebView e envia config e frames.
 * Se a plataforma ou o [WebSkinRuntimeGuard] bloquear a skin, o [fallback] assume.
 */
@Composable
fun WebSkinDashboard(
    skinId: String,
    telemetry: BranoRelTelemetry,
    config: BranoRelDialConfig,
    mode: BranoRelDriveMode,
    modifier: Modifier = Modifier,
    frame: BranoRelAudioFrame? = null,
    fallback: @Composable () -> Unit
) {
    // Keyed on nothing, so the platform check runs once while this composable stays in composition
    // and is not re-checked on recomposition.
    val platformBlocked = remember { WebSkinWebView.platformBlockReason() != null }
    if (platformBlocked) {
        fallback()
        return
    }

    val context = LocalContext.current
    val reloads by WebSkinDevOverride.reloads.collectAsState()
    // The producer restarts whenever `skinId` or `reloads` changes. The state holder itself is not
    // keyed, so the previous result stays on screen until the new `WebSkinCatalog.load` assigns
    // its value. Settings are loaded first, before the catalog is read.
    val manifestResult by produceState<WebSkinManifestResult?>(null, skinId, reloads) {
        WebSkinSettingsStore.ensureLoaded(context)
        value = WebSkinCatalog.load(context, skinId)
    }

    // Null means the first load has not finished yet, so only a black box is drawn.
    when (val resolved = manifestResult) {
        null -> Box(modifier.background(Color.Black))
        is WebSkinManifestResult.Invalid ->
            Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
                // An invalid manifest shows its reason as text instead of falling back to the
                // Compose panel.
                Text(
                    text = "Skin \"$skinId\" indisponível: ${resolved.reason}",
                    color = Color(0xFFB0B6BE),
                    fontSize = 14.sp
                )
            }
        is WebSkinManifestResult.Valid ->
            WebSkinHost(
                manifest = resolved.manifest,
                telemetry = telemetry,
                config = config,
                mode = mode,
                frame = frame,
                reloads = reloads,
                modifier = modifier,
                fallback = fallback
            )
    }
}

/**
 * Runs one skin instance. It resolves stored overrides, tracks the container size, handles
 * renderer loss through delayed restarts or a block, and drives the config and frame effects.
 */
@Composable
private fun WebSkinHost(
    manifest: WebSkinManifest,
    telemetry: BranoRelTelemetry,
    config: BranoRelDialConfig,
    mode: BranoRelDriveMode,
    frame: BranoRelAudioFrame?,
    reloads: Int,
    modifier: Modifier,
    fallback: @Composable () -> Unit
) {
    // Overrides salvos da skin aplicados sobre o manifesto.
    val storedOverrides by WebSkinSettingsStore.overrides.collectAsState()
    // Keyed on this skin's own override entry, so saving overrides for another skin does not
    // re-resolve this one.
    val resolved = remember(manifest, storedOverrides[manifest.id]) {
        WebSkinResolvedConfig.resolve(manifest, storedOverrides[manifest.id])
    }
    // May be null. In that case the telemetry age of every frame is null and its link unknown.
    val clock = LocalWebSkinTelemetryClock.current
    val displayMetrics = LocalContext.current.resources.displayMetrics
    // Remembered outside the `key` block, so the last valid size survives WebView restarts and a
    // new instance gets it at once.
    var viewport by remember { mutableStateOf<WebSkinViewport?>(null) }

    // O coletor de frames lê sempre os valores mais recentes sem reiniciar.
    val currentTelemetry by rememberUpdatedState(telemetry)
    val currentConfig by rememberUpdatedState(config)
    val currentMode by rememberUpdatedState(mode)
    val currentFrame by rememberUpdatedState(frame)
    // Incrementar re-dispara os efeitos por instância e cria um WebView novo.
    var generation by remember { mutableIntStateOf(0) }
    // A non-null value means a restart is pending. It holds the wait in milliseconds that the
    // guard returned.
    var restartDelayMs by remember { mutableStateOf<Long?>(null) }
    // Computed when the host first composes and again whenever the skin id changes. Otherwise only
    // the renderer callbacks change it, and they only ever set it to true.
    val guardBlocked = remember(manifest.id) {
        mutableStateOf(
            WebSkinRuntimeGuard.getPlatformBlockReason() != null ||
                WebSkinRuntimeGuard.isSkinBlocked(manifest.id, SystemClock.elapsedRealtime())
        )
    }

    // A blocked host shows the fallback and creates no WebView.
    if (guardBlocked.value) {
        fallback()
        return
    }

    // Copied to a local so the delay used inside the effect cannot change underneath it.
    val restartDelay = restartDelayMs
    if (restartDelay != null) {
        Box(modifier.background(Color.Black))
        // Example: the guard returns 2000, so a black box shows for 2 s. Then the pending delay is
        // cleared and `generation` goes from 0 to 1, which changes the `key` below and builds a
        // new WebView.
        LaunchedEffect(generation) {
            delay(restartDelay)
            restartDelayMs = null
            generation++
        }
        return
    }

    // Changing any of these keys throws away the remembered ref, the `opened` flag, the
    // AndroidView and its effects, so the next WebView starts fresh.
    key(manifest, generation, reloads) {
        // Stays null until the renderer is confirmed isolated. The two effects below do nothing
        // while it is null.
        val webViewRef = remember { mutableStateOf<WebView?>(null) }
        // Makes sure `"enter"` is sent at most once per WebView instance.
        val opened = remember { mutableStateOf(false) }
        Box(
            modifier = modifier
                .clipToBounds()
                .background(Color.Black)
                .onSizeChanged { size ->
                    val next = WebSkinViewport(size.width, size.height)
                    Log.i(
                        TAG,
                        "container da skin ${manifest.id}: ${size.width}x${size.height} px, " +
                            "density ${displayMetrics.density} (${displayMetrics.densityDpi} dpi)" +
                            if (next.isValid) "" else " — ignorado"
                    )
                    // Só um viewport válido chega à skin.
                    if (next.isValid) {
                        // An invalid size never replaces the last valid viewport.
                        viewport = next
                    }
                }
        ) {
            // `onRelease` clears the ref before releasing the view, so the effects stop using an
            // instance that has been released.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebSkinWebView.create(
                        context = ctx,
                        skinId = manifest.id,
                        onPageReady = { created ->
                            if (WebSkinWebView.hasIsolatedRenderer(created)) {
                                // Setting the ref restarts both effects, which begin sending
                                // config and frames.
                                webViewRef.value = created
                            } else {
                                // Renderer no processo do app: a skin não é usada.
                                Log.w(TAG, "renderer no processo do app; usando painel Compose")
                                // Blocks the skin for the whole platform, then flips this host to
                                // the fallback on the next composition.
                                WebSkinRuntimeGuard.blockPlatform("renderer no processo do app")
                                guardBlocked.value = true
                            }
                        },
                        onRendererGone = { lost ->
                            webViewRef.value = null
                            // Fora do layout, o dispose do AndroidView não liberaria a instância.
                            if (lost.parent == null) {
                                // A view with no parent is no longer managed by the AndroidView,
                                // so it is released here.
                                WebSkinWebView.release(lost)
                            }
                            val retryAfter = WebSkinRuntimeGuard.recordRendererLoss(
                                manifest.id,
                                SystemClock.elapsedRealtime()
                            )
                            if (retryAfter == null) {
                                // No retry time means the guard gives up on this skin, and the
                                // fallback stays.
                                guardBlocked.value = true
                            } else {
                                // Recria o WebView depois da espera indicada pelo guard.
                                restartDelayMs = retryAfter
                            }
                        }
                    ).also {
                        // Invisível até a skin receber a entrada.
                        it.alpha = 0f
                        // The page starts loading while the view is still transparent.
                        it.loadUrl(manifest.entryUrl)
                    }
                },
                onRelease = { webSkin -> webViewRef.value = null; WebSkinWebView.release(webSkin) }
            )
        }
        // Read during composition, so a change of ref recomposes the block and re-keys the
        // effects.
        val webSkin = webViewRef.value

        // Locale do app, com a da plataforma como reserva. A entrada é enviada uma
        // vez só, depois de um viewport válido, e então o WebView aparece.
        val animationMillis = config.animationMillis
        val context = LocalContext.current
        // Example: with no language chosen in the app, the platform tag is sent.
        val locale = AppLanguagePreferences.selected(context)?.tag
            ?: AppLanguagePreferences.platformTag(context)
        // Any change of view, resolved config, viewport, animation time or locale sends the config
        // again. Before a valid size exists it is sent with a null viewport.
        LaunchedEffect(webSkin, resolved, viewport, animationMillis, locale) {
            val view = webSkin ?: return@LaunchedEffect
            val measured = viewport?.takeIf { it.isValid }
            view.evaluateJavascript(
                WebSkinContract.hostCall(
                    "config",
                    resolved.toJson(viewport = measured, animationMillis = animationMillis, locale = locale)
                ),
                null
            )
            // The first config that carries a valid viewport also sends `"enter"`.
            if (!opened.value && measured != null) {
                opened.value = true
                view.evaluateJavascript(
                    WebSkinContract.hostCall("lifecycle", "\"enter\"")
                ) {
                    // The view becomes visible only after the `"enter"` script has returned.
                    // `post` runs the alpha change on the view's thread.
                    view.post { view.alpha = 1f }
                }
            }
        }

        // Frames no ritmo do scheduler: no máximo um em voo; sem mudança, o laço
        // espera o próximo aviso no canal.
        LaunchedEffect(webSkin) {
            // Tied to one WebView. The loop is cancelled when the ref changes or the `key` block
            // leaves composition.
            val view = webSkin ?: return@LaunchedEffect
            var seq = 0L
            var lastAudioAt = 0L
            // Created per instance, so a restart never inherits an in-flight slot from a lost
            // renderer.
            val scheduler = WebSkinFrameScheduler()
            // Conflated: many wake-ups that pile up collapse into one pending signal.
            val wake = Channel<Unit>(Channel.CONFLATED)
            launch {
                // `snapshotFlow` also emits the current value at start, so the first frame is
                // marked as changed without waiting for new input.
                snapshotFlow { Triple(currentTelemetry, currentMode, currentConfig) }.collect {
                    scheduler.markChanged()
                    wake.trySend(Unit)
                }
            }
            launch {
                // `lastAudioAt` is also updated when the frame becomes null. Only a non-null frame
                // requests a new send.
                snapshotFlow { currentFrame }.collect { latest ->
                    lastAudioAt = SystemClock.elapsedRealtime()
                    if (latest != null) {
                        scheduler.markChanged()
                        wake.trySend(Unit)
                    }
                }
            }
            while (isActive) {
                val now = SystemClock.elapsedRealtime()
                // Null waits for a wake-up with no time limit. 0 sends now. A positive value waits
                // at most that many milliseconds, or less if something wakes the loop.
                when (val delayMs = scheduler.delayBeforeNextFrame(now)) {
                    null -> wake.receive()
                    0L -> {
                        // If the clock returns zero or less, the telemetry age stays null.
                        val publishedAt = clock?.invoke()
                        // The three values are read once here, so limits, mode and telemetry in
                        // one frame all come from the same moment.
                        val telemetrySample = currentTelemetry
                        val activeMode = currentMode
                        val activeConfig = currentConfig
                        // `seq` is post-incremented, so the first frame of each WebView carries 0.
                        val input = WebSkinFrameInput(
                            telemetry = telemetrySample,
                            mode = activeMode,
                            limits = WebSkinLimits(
                                maxRpm = activeConfig.maxRpm,
                                redlineRpm = activeConfig.redlineRpm,
                                shiftUpRpm = telemetrySample.shiftUpRpm,
                                shiftDownRpm = telemetrySample.shiftDownRpm
                            ),
                            link = WebSkinLink.of(
                                publishedAtMillis = publishedAt,
                                nowMillis = now
                            ),
                            ageMillis =
                                publishedAt?.takeIf { it > 0 }?.let { now - it },
                            sequence = seq++,
                            hostTimeMillis = now,
                            audio = currentFrame?.let {
                                // Example: the audio frame changed at 1000 ms and now is 1016 ms,
                                // so the audio is sent with an age of 16 ms.
                                WebSkinAudio.from(it, now - lastAudioAt)
                            }
                        )
                        // Encoded before the slot is taken, so the work done while a frame is in
                        // flight is only the script call.
                        val encoded = WebSkinFrameEncoder.encode(input)
                        // Marked as sent before `evaluateJavascript` is called, so the scheduler
                        // already counts the slot as used when the loop next asks for a delay.
                        scheduler.onFrameSent(now)
                        // A entrega do frame libera a vaga e acorda o laço.
                        view.evaluateJavascript(
                            WebSkinContract.hostCall("frame", encoded)
                        ) {
                            // The callback runs when the page has finished the call. It frees the
                            // slot, and the wake-up lets the loop send any change that came in
                            // meanwhile.
                            scheduler.onFrameDelivered()
                            // `trySend` on a conflated channel never suspends, so it is safe
                            // inside the script callback.
                            wake.trySend(Unit)
                        }
                    }
                    else -> withTimeoutOrNull(delayMs) { wake.receive() }
                }
            }
        }
    }
}
