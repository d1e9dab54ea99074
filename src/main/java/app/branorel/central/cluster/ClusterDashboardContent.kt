/*
 * Renders the cluster dashboard by reading the current drive state from DriveNoiseRuntime on every
 * composition and turning it into BranoRel telemetry, a dial configuration and a drive mode. These
 * go to WebSkinDashboard inside a dark full-size box. Local skins are restored before the skin id
 * is resolved through WebSkinCatalog; an id that names no web skin but one of the built-in
 * dashboards draws that one instead (its dial-picker button calls onDialPicker), and otherwise
 * only the background is left. The runtime's publish timestamp reaches the dashboard as a
 * composition-local clock.
 */
package app.branorel.central.cluster

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import app.branorel.central.BuiltInDashboards
import app.branorel.central.DriveNoiseRuntime
import app.branorel.central.toBranoRelDataSource
import app.branorel.central.toBranoRelTelemetry
import app.branorel.central.byd.DriveMode
import app.branorel.central.webskin.LocalWebSkinTelemetryClock
import app.branorel.central.webskin.SkinLibrary
import app.branorel.central.webskin.WebSkinCatalog
import app.branorel.central.webskin.WebSkinDashboard

import com.branorel.ui.BranoRelAudioFrame
import com.branorel.ui.BranoRelDialConfig
import com.branorel.ui.BranoRelDriveMode

/**
 * Being top-level, the same lambda instance is provided on every composition, and the timestamp is
 * read only when the lambda is invoked.
 */
private val telemetryClock: () -> Long = { DriveNoiseRuntime.telemetryPublishedAtMillis }

/** What the built-in dashboards get while no engine sound is playing. */
private val SilentFrame = BranoRelAudioFrame.fromPcm(FloatArray(0))

@Composable
fun ClusterDashboardContent(
    activeSkinId: String?,
    modifier: Modifier = Modifier.fillMaxSize(),
    onDialPicker: () -> Unit = {},
) {
    // Restore locally cached skins before the skin id is resolved.
    SkinLibrary.restoreLocal(LocalContext.current)

    val telemetry = DriveNoiseRuntime.telemetry
    // The sport profile is used when sport is active, but if it is null the elvis falls back to
    // the base profile, which may itself be null.
    val activeProfile = if (DriveNoiseRuntime.sportActive) {
        DriveNoiseRuntime.engineSport
    } else {
        DriveNoiseRuntime.engineBase
    } ?: DriveNoiseRuntime.engineBase

    // The scale never starts below 8000: a 6500 redline gives 8000, a 9000 redline gives 9000, and
    // no profile gives 8000.
    val maxRpm = (activeProfile?.redlineRpm ?: 8_000.0f).coerceAtLeast(8_000.0f)
    val translated = telemetry.toBranoRelTelemetry(
        params = activeProfile,
        effectiveUpshiftRpm = DriveNoiseRuntime.manager.effectiveUpshiftRpm(),
        effectiveDownshiftRpm = DriveNoiseRuntime.manager.effectiveDownshiftRpm(),
        source = DriveNoiseRuntime.sourceKind.toBranoRelDataSource(),
    )
    // Without a profile the redline defaults to 7000, and it is clamped to 0..maxRpm so it cannot
    // pass the end of the scale.
    val configuration = BranoRelDialConfig(
        maxRpm = maxRpm,
        redlineRpm = (activeProfile?.redlineRpm ?: 7_000.0f).coerceIn(0.0f, maxRpm),
        showShiftAdvice = true,
    )
    // Any other runtime mode falls back to the sport flag, giving SPORT when it is set and ECO
    // otherwise.
    val mode = when (telemetry.driveMode) {
        DriveMode.SPORT -> BranoRelDriveMode.SPORT
        DriveMode.NORMAL -> BranoRelDriveMode.NORMAL
        DriveMode.ECO -> BranoRelDriveMode.ECO
        else -> if (DriveNoiseRuntime.sportActive) BranoRelDriveMode.SPORT
        else BranoRelDriveMode.ECO
    }
    val resolvedSkinId = WebSkinCatalog.skinIdFor(activeSkinId)

    // Provide the telemetry clock to WebSkinDashboard.
    CompositionLocalProvider(LocalWebSkinTelemetryClock provides telemetryClock) {
    Box(
        modifier = modifier.background(Color(0xFF08090B)),
        contentAlignment = Alignment.TopStart,
    ) {
    if (resolvedSkinId != null) {
        WebSkinDashboard(
            skinId = resolvedSkinId,
            telemetry = translated,
            config = configuration,
            mode = mode,
            modifier = Modifier.fillMaxSize(),
            frame = DriveNoiseRuntime.audioFrame,
        ) { }
    } else {
        BuiltInDashboards.firstOrNull { it.id == activeSkinId }?.content?.invoke(
            translated,
            configuration,
            Modifier.fillMaxSize(),
            mode,
            DriveNoiseRuntime.audioFrame ?: SilentFrame,
            onDialPicker,
        )
    }
    }
    }
}
