/*
 * Shows the screen for picking a dashboard skin and starting or stopping its projection on the
 * vehicle's cluster panel, with an option to reopen it automatically. ClusterDisplaysScreen
 * collects the manager, skin and reload flows, and restores and refreshes the skins off the main
 * thread before showing anything. The start and stop buttons go through startOnPanel and endSession into
 * runOperation, which runs one operation at a time in the screen's coroutine scope, sets the busy
 * flag and reports errors. Picking a skin, or a built-in dashboard in the dial picker, writes the
 * choice to the local state, the preferences and the manager together.
 */
package app.branorel.central.cluster

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.branorel.central.BuiltInDashboards
import app.branorel.central.R
import app.branorel.central.appText
import app.branorel.central.evsoundcast.core.BranorelCastState
import app.branorel.central.evsoundcast.core.hasProjectionSession
import app.branorel.central.evsoundcast.projection.ClusterDashboard
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.projection.BranorelCastManager
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.webskin.SkinLibrary
import app.branorel.central.webskin.WebSkinAvailability
import app.branorel.central.webskin.WebSkinDevOverride
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ClusterDisplaysScreen(
    manager: BranorelCastManager,
    preferences: ClusterPreferences,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Each new reload value restarts the LaunchedEffect below, so the displays are prepared again.
    val reloadTick by WebSkinDevOverride.reloads.collectAsStateWithLifecycle()
    // Starts false and is only ever set to true, so the spinner shows only before the first
    // preparation finishes, not on later reloads.
    var ready by remember { mutableStateOf(false) }
    val skins by WebSkinAvailability.skins.collectAsStateWithLifecycle()
    val remoteSkins by SkinLibrary.remote.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val session by manager.state.collectAsStateWithLifecycle()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // remember has no key, so the preferences are read only when the screen enters composition;
    // after that the local state and the preferences are kept in step by hand.
    var autoReopen by remember { mutableStateOf(preferences.autoReopen) }
    var selected by remember { mutableStateOf(preferences.dashboard) }
    var dialPicker by remember { mutableStateOf(false) }
    // A choice updates three places in order: the screen state, the saved preference and the
    // manager, then logs the selection.
    val choose: (ClusterDashboard) -> Unit = { option ->
        selected = option
        preferences.dashboard = option
        manager.dashboard = option
        UsageMonitor.event("skin.selected", mapOf("skin" to option.name))
    }

    LaunchedEffect(reloadTick) {
        // The preparation runs on the IO dispatcher, and ready flips only after it returns, so the
        // content never shows before the first preparation is done.
        withContext(Dispatchers.IO) { restoreSkinsAndRefresh(context) }
        ready = true
    }
    val hasSession = session.hasProjectionSession()
    // Controls lock while an operation from this screen is running or while the manager is in one
    // of the in-between states listed in isTransitioning.
    val interactionLocked = busy || session.isTransitioning()

    if (!ready) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    Modifier.size(32.dp),
                    strokeWidth = 2.dp,
                    color = GalleryAccent,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.garage_displays_loading),
                    color = Color.White,
                    fontSize = 16.sp,
                )
            }
        }
        // Returning here keeps the rest of the screen from composing until the displays are ready.
        return
    }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The stage shows busy only while locked with a session. It is told there are skins only
        // when nothing is projecting and nothing is locked.
        ClusterSkinStage(
            dashboard = selected,
            inCluster = hasSession,
            enabled = !interactionLocked,
            restoring = interactionLocked && hasSession,
            showLive = !hasSession && !interactionLocked,
            onDialPicker = { if (!interactionLocked) dialPicker = true },
            onRestore = if (hasSession) {
                { endSession(manager, preferences, { autoReopen = it }, scope, busy, { busy = it }, { error = it }, context) }
            } else {
                // With no session the stage gets no stop handler.
                null
            },
        )
        // Without a session the customize button sits above the title row; with a session it moves
        // under the title row's right column instead.
        if (!hasSession) {
            selected?.let {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    WebSkinCustomizeButton(it.id, enabled = !interactionLocked)
                }
            }
        }

        // ── Título (esq.) + botão fechar + CTA (dir.) na mesma linha ───────
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = selected?.let { galleryName(it, skins, remoteSkins) }
                        ?: appText(
                            "Escolha uma skin para exibir no painel",
                            "Choose a skin to display on the panel",
                        ),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The error stays until the next operation starts, because runOperation clears it
                // first.
                error?.let { Text(it, color = Color(0xFFFFB4AB), fontSize = 13.sp) }
                // The waiting hint shows only while preparing a new session and only if no error
                // is showing.
                if (interactionLocked && !hasSession && error == null) {
                    Text(
                        appText(
                            "Preparando painel… aguarde. Se pedir depuração USB, permita.",
                            "Preparing the panel… please wait. If USB debugging is requested, allow it.",
                        ),
                        color = MutedText,
                        fontSize = 13.sp,
                    )
                }
            }
            // The close button checks only the local busy flag, so it stays usable during
            // manager-side transitions that this screen did not start.
            if (onClose != null) {
                OutlinedButton(
                    onClick = onClose,
                    enabled = !busy,
                ) {
                    Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.back))
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                if (hasSession) {
                    selected?.let { WebSkinCustomizeButton(it.id, enabled = !interactionLocked) }
                } else {
                    // With no session the right column shows the start button; it is disabled
                    // until a skin is selected.
                    Button(
                        onClick = {
                            startOnPanel(
                                selected = selected,
                                manager = manager,
                                preferences = preferences,
                                scope = scope,
                                isBusy = busy,
                                busy = { busy = it },
                                error = { error = it },
                                context = context,
                            )
                        },
                        modifier = Modifier.height(48.dp),
                        enabled = !interactionLocked && selected != null,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GalleryAccent),
                    ) {
                        Text(
                            if (interactionLocked) {
                                // Locked shows the preparing label, for example while the manager
                                // is in StartingProxy after a click.
                                appText("PREPARANDO PAINEL…", "PREPARING THE PANEL…")
                            } else {
                                appText("ATIVAR NO PAINEL DO VEÍCULO", "SHOW ON THE VEHICLE PANEL")
                            },
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                // ── Opção (checkbox) abaixo do CTA ──────────────
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A change is saved to local state and preferences at once and logged as a
                    // usage setting; endSession also forces it back to false.
                    Checkbox(
                        checked = autoReopen,
                        onCheckedChange = {
                            autoReopen = it
                            preferences.autoReopen = it
                            UsageMonitor.setting("cluster_auto_reopen", it.toString())
                        },
                        enabled = !interactionLocked,
                    )
                    Text(
                        text = appText(
                            "Reabrir no painel do veículo ao ligar o carro",
                            "Reopen on the vehicle panel when the car starts",
                        ),
                        color = MutedText,
                        fontSize = 14.sp,
                    )
                }
            }
        }

        // The dial picker lists the built-in dashboards.
        ClusterSelector(
            label = appText("Mostrador embutido", "Built-in dial"),
            value = selected?.takeIf { current -> BuiltInDashboards.any { it.id == current.id } }?.label ?: "—",
            expanded = dialPicker,
            enabled = !interactionLocked,
            onOpen = { dialPicker = true },
            onDismiss = { dialPicker = false },
        ) {
            for (spec in BuiltInDashboards) {
                DropdownMenuItem(
                    text = { Text(spec.label) },
                    onClick = {
                        dialPicker = false
                        choose(ClusterDashboard.forBuiltIn(spec))
                    },
                )
            }
        }

        ClusterSkinGallery(
            dashboard = selected,
            inCluster = hasSession,
            enabled = !interactionLocked,
            onSelect = choose,
        )
    }
}

// Executa a operação em segundo plano (uma por vez), marcando ocupado e exibindo o erro.
private fun runOperation(
    scope: CoroutineScope,
    isBusy: Boolean,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    context: Context,
    operation: suspend () -> Result<Unit>,
    onSuccess: () -> Unit,
) {
    // isBusy is the value seen when the button was clicked, so a second click that lands while an
    // operation is running does nothing.
    if (isBusy) return
    // The coroutine belongs to rememberCoroutineScope, so leaving the composition cancels it.
    scope.launch {
        busy(true)
        error(null)
        // runCatching turns a thrown exception into a failure, so thrown and returned failures
        // take one path. A thrown exception with message "timeout" shows "timeout"; a failure with
        // no message shows the fallback text.
        runCatching { operation() }
            .getOrElse { Result.failure(it) }
            .onSuccess { onSuccess() }
            .onFailure {
                error(it.message ?: appText(context, "Operação falhou", "Operation failed"))
            }
        // Reached after both success and failure, so the controls unlock either way.
        busy(false)
    }
}

/**
 * Stops the projection. Only on success does it clear the enabled and autoReopen preferences and
 * uncheck the box on screen.
 */
private fun endSession(
    manager: BranorelCastManager,
    preferences: ClusterPreferences,
    setAutoReopen: (Boolean) -> Unit,
    scope: CoroutineScope,
    isBusy: Boolean,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    context: Context,
) = runOperation(scope, isBusy, busy, error, context, { restoreOriginalCluster(manager) }) {
    preferences.enabled = false
    preferences.autoReopen = false
    setAutoReopen(false)
}

private fun startOnPanel(
    selected: ClusterDashboard?,
    manager: BranorelCastManager,
    preferences: ClusterPreferences,
    scope: CoroutineScope,
    isBusy: Boolean,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    context: Context,
) {
    // The name is taken at click time, so the log names the skin that was started even if the
    // selection changes while it runs.
    val skinName = selected?.name
    // The operation is given only the manager, not selected.
    runOperation(scope, isBusy, busy, error, context, { activateCluster(manager) }) {
        // The panel is marked enabled in the preferences only after the skin was applied without
        // error.
        preferences.enabled = true
        if (skinName != null) {
            UsageMonitor.event("skin.selected", mapOf("skin" to skinName))
        }
    }
}

/**
 * These five states count as in between. Every other state is treated as settled, and the screen
 * unlocks.
 */
private fun BranorelCastState.isTransitioning(): Boolean = when (this) {
    BranorelCastState.CheckingCapabilities,
    BranorelCastState.StartingProxy,
    BranorelCastState.PreparingCluster,
    BranorelCastState.WaitingForDisplay,
    BranorelCastState.RestoringCluster -> true
    else -> false
}
