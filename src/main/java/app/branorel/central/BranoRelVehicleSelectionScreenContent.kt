/*
 * Lays out the garage screen for choosing a vehicle sound: a top bar, an optional navigation, and
 * a tab pane that shows the current section. The class gets all state and callbacks from its
 * caller and, as an extension on BoxWithConstraintsScope, reads the available size to choose
 * between a stacked compact layout and a side-by-side wide one. TabPane reads the shared section
 * state and routes to My Car, displays, settings, or the cars pane, which is the fallback whenever
 * an optional slot is absent. CarsPane shows either a loading or empty message when no vehicle is
 * selected, or the selected vehicle's title, specs, showcase, sound actions and auto-start toggle.
 * The section state is written by navigation taps, the home button and the settings close
 * callback, and each write recomposes the pane.
 */
package app.branorel.central

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import app.branorel.central.monitoring.UsageMonitor

import androidx.compose.ui.text.font.FontFamily

/**
 * Every value and callback is an immutable constructor property, so new data needs a new instance.
 * The one mutable input is sectionState, which the caller owns and which this class and its panes
 * write to.
 */
internal class BranoRelVehicleSelectionScreenContent(
    private val fontScale: Float,
    private val status: BranoRelGarageStatus,
    private val labels: BranoRelGarageLabels,
    private val fontFamily: FontFamily,
    private val appLogo: @Composable (Modifier) -> Unit,
    private val sectionState: MutableState<BranoRelGarageDestination>,
    private val onNavigate: (BranoRelGarageDestination) -> Unit,
    private val onLogoActivated: () -> Unit,
    private val showNavigation: Boolean,
    private val sections: Set<BranoRelGarageDestination>,
    private val displaysContent: @Composable ((Modifier) -> Unit)?,
    private val settingsContent: @Composable ((Modifier, () -> Unit) -> Unit)?,
    private val myCar: MyCarSnapshot,
    private val myCarTrend: List<MyCarTrendSample>,
    private val selected: BranoRelVehicleUi?,
    private val isCatalogLoading: Boolean,
    private val active: BranoRelVehicleUi?,
    private val activeVehicleId: String?,
    private val activatingVehicleId: String?,
    private val activationError: BranoRelVehicleActivationError?,
    private val downloadingVehicleId: String?,
    private val downloadActionLabel: String?,
    private val downloadCanBeCanceled: Boolean,
    private val onCancelDownload: () -> Unit,
    private val onActivateSound: (String) -> Unit,
    private val onPurchaseSound: (String) -> Unit,
    private val onDownloadSound: (String) -> Unit,
    private val onDeactivateSound: (String) -> Unit,
    private val selectedIndex: Int,
    private val vehicles: List<BranoRelVehicleUi>,
    private val onVehicleSelected: (String) -> Unit,
    private val artwork: @Composable (BranoRelVehicleUi, BranoRelVehicleArtworkRole, Modifier) -> Unit,
    private val modelPresetNames: List<String>,
    private val selectedModelPreset: String?,
    private val onModelPresetSelected: (String) -> Unit,
    private val autoStartSound: Boolean,
    private val onAutoStartSoundChange: (Boolean) -> Unit,
) {
    // Must be called inside a BoxWithConstraints so that maxWidth and maxHeight reflect that box's
    // constraints. Every size below is derived from them.
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Wide screens get a side navigation next to the content; otherwise the navigation sits above it.
        val compact = maxWidth < 840.dp || maxHeight < 460.dp || fontScale > 1.3f
        // Ten percent of the height, clamped. At 600.dp tall this gives 60.dp, raised to 64.dp; at
        // 1000.dp it gives 100.dp, lowered to 88.dp. The compact layout ignores this value and
        // uses a fixed 68.dp.
        val topBarHeight = (maxHeight * 0.1f).coerceIn(64.dp, 88.dp)
        // Sidebar width is about 7.1 percent of the width: at 1280.dp wide that is about 90.9.dp,
        // inside the 72 to 100.dp range. Only the wide layout uses it.
        val sidebarWidth = (maxWidth * 0.071f).coerceIn(72.dp, 100.dp)
        // Width of the action column in the wide cars layout: 1280.dp gives 256.dp, and 1000.dp
        // gives 200.dp, raised to 230.dp. It is passed down in compact mode too, where CarsPane
        // does not use it.
        val carsActionsWidth = (maxWidth * 0.2f).coerceIn(230.dp, 300.dp)
        // Top bar first, then the content, which takes all the remaining height through weight(1f)
        // in either branch.
        Column(Modifier.fillMaxSize()) {
            // The home action logs a usage event, resets the section to Cars, then calls
            // onNavigate(Home). Because sectionState is shared, resetting it first means this
            // screen reopens on Cars rather than on the last tab.
            GarageTopBar(
                status = status,
                labels = labels,
                fontFamily = fontFamily,
                appLogo = appLogo,
                onOpenHome = {
                    UsageMonitor.event("menu.opened", mapOf("menu" to BranoRelGarageDestination.Home.menuValue))
                    sectionState.value = BranoRelGarageDestination.Cars
                    onNavigate(BranoRelGarageDestination.Home)
                },
                onLogoActivated = onLogoActivated,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 68.dp else topBarHeight),
            )
            // Compact when the width is under 840.dp, the height under 460.dp, or the font scale
            // above 1.3. For example, a 1024 by 600.dp screen at scale 1.0 gets the wide layout,
            // while the same screen at scale 1.5 is compact. In compact mode the navigation
            // becomes a full-width strip under the top bar.
            if (compact) {
                // When showNavigation is false, no navigation is drawn and the pane stays on
                // whatever section the shared state already holds.
                if (showNavigation) {
                    // The full-width strip is passed compact = false, the reverse of the sidebar
                    // below. onSelect writes the chosen section into sectionState, which
                    // recomposes TabPane, and zIndex(1f) draws the strip above the pane wherever
                    // they overlap.
                    GarageNavigation(
                        labels = labels,
                        fontFamily = fontFamily,
                        onNavigate = onNavigate,
                        compact = false,
                        selectedSection = sectionState.value,
                        modifier = Modifier
                            .fillMaxWidth()
                            .zIndex(1f),
                        sections = sections,
                        onSelect = { section -> sectionState.value = section },
                    )
                }
                // weight(1f) gives the pane the height left after the top bar and the strip.
                // clipToBounds stops oversized or scrolled content from drawing outside that area.
                TabPane(
                    displaysContent = displaysContent,
                    compact = compact,
                    settingsContent = settingsContent,
                    sectionState = sectionState,
                    myCar = myCar,
                    myCarTrend = myCarTrend,
                    fontFamily = fontFamily,
                    selected = selected,
                    isCatalogLoading = isCatalogLoading,
                    labels = labels,
                    active = active,
                    activeVehicleId = activeVehicleId,
                    activatingVehicleId = activatingVehicleId,
                    activationError = activationError,
                    downloadingVehicleId = downloadingVehicleId,
                    downloadActionLabel = downloadActionLabel,
                    downloadCanBeCanceled = downloadCanBeCanceled,
                    onCancelDownload = onCancelDownload,
                    onActivateSound = onActivateSound,
                    onPurchaseSound = onPurchaseSound,
                    onDownloadSound = onDownloadSound,
                    onDeactivateSound = onDeactivateSound,
                    selectedIndex = selectedIndex,
                    vehicles = vehicles,
                    onVehicleSelected = onVehicleSelected,
                    artwork = artwork,
                    modelPresetNames = modelPresetNames,
                    selectedModelPreset = selectedModelPreset,
                    onModelPresetSelected = onModelPresetSelected,
                    autoStartSound = autoStartSound,
                    onAutoStartSoundChange = onAutoStartSoundChange,
                    actionsWidth = carsActionsWidth,
                    screenWidth = this@invoke.maxWidth,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds(),
                )
            } else {
                // Wide layout: a fixed-width sidebar, then the pane, which takes the rest of the
                // width through weight(1f).
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Same rule as the compact branch: without navigation, the pane spans the
                    // whole row.
                    if (showNavigation) {
                        // The sidebar fills the row height at sidebarWidth, and zIndex keeps it
                        // drawn above the pane.
                        GarageNavigation(
                            labels = labels,
                            fontFamily = fontFamily,
                            onNavigate = onNavigate,
                            compact = true,
                            selectedSection = sectionState.value,
                            modifier = Modifier
                                .width(sidebarWidth)
                                .fillMaxHeight()
                                .zIndex(1f),
                            sections = sections,
                            onSelect = { section -> sectionState.value = section },
                        )
                    }
                    // Same arguments as the compact call except the modifier. Here weight(1f) sets
                    // the width inside the Row, and fillMaxHeight sets the height.
                    TabPane(
                        displaysContent = displaysContent,
                        compact = compact,
                        settingsContent = settingsContent,
                        sectionState = sectionState,
                        myCar = myCar,
                        myCarTrend = myCarTrend,
                        fontFamily = fontFamily,
                        selected = selected,
                        isCatalogLoading = isCatalogLoading,
                        labels = labels,
                        active = active,
                        activeVehicleId = activeVehicleId,
                        activatingVehicleId = activatingVehicleId,
                        activationError = activationError,
                        downloadingVehicleId = downloadingVehicleId,
                        downloadActionLabel = downloadActionLabel,
                        downloadCanBeCanceled = downloadCanBeCanceled,
                        onCancelDownload = onCancelDownload,
                        onActivateSound = onActivateSound,
                        onPurchaseSound = onPurchaseSound,
                        onDownloadSound = onDownloadSound,
                        onDeactivateSound = onDeactivateSound,
                        selectedIndex = selectedIndex,
                        vehicles = vehicles,
                        onVehicleSelected = onVehicleSelected,
                        artwork = artwork,
                        modelPresetNames = modelPresetNames,
                        selectedModelPreset = selectedModelPreset,
                        onModelPresetSelected = onModelPresetSelected,
                        autoStartSound = autoStartSound,
                        onAutoStartSoundChange = onAutoStartSoundChange,
                        actionsWidth = carsActionsWidth,
                        screenWidth = this@invoke.maxWidth,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clipToBounds(),
                    )
                }
            }
        }
    }
}

/**
 * Shows the vehicle passed in (TabPane feeds it from selected) with its sound actions, or a
 * placeholder when there is none. actionsWidth only matters in the wide layout, and screenWidth
 * only in the compact one.
 */
@Composable
private fun CarsPane(
    vehicle: BranoRelVehicleUi?,
    isCatalogLoading: Boolean,
    labels: BranoRelGarageLabels,
    fontFamily: FontFamily,
    active: BranoRelVehicleUi?,
    activeVehicleId: String?,
    activatingVehicleId: String?,
    activationError: BranoRelVehicleActivationError?,
    downloadingVehicleId: String?,
    downloadActionLabel: String?,
    downloadCanBeCanceled: Boolean,
    onCancelDownload: () -> Unit,
    onActivateSound: (String) -> Unit,
    onPurchaseSound: (String) -> Unit,
    onDownloadSound: (String) -> Unit,
    onDeactivateSound: (String) -> Unit,
    selectedIndex: Int,
    vehicles: List<BranoRelVehicleUi>,
    onVehicleSelected: (String) -> Unit,
    artwork: @Composable (BranoRelVehicleUi, BranoRelVehicleArtworkRole, Modifier) -> Unit,
    modelPresetNames: List<String>,
    selectedModelPreset: String?,
    onModelPresetSelected: (String) -> Unit,
    autoStartSound: Boolean,
    onAutoStartSoundChange: (Boolean) -> Unit,
    actionsWidth: Dp,
    screenWidth: Dp,
    compact: Boolean,
    modifier: Modifier,
) {
    // A null vehicle means nothing is selected. The catalog-loading flag then decides between a
    // loading message and an empty-catalog message.
    if (vehicle == null) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // While the catalog loads, this shows a small lime spinner with the loading label.
                // Once loading has finished with no vehicle, it shows a car glyph, a title and
                // muted, centred detail text.
                if (isCatalogLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = GarageColors.Lime,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(18.dp))
                    GarageText(labels.loadingCatalog, fontFamily, 18.sp)
                } else {
                    GarageGlyph(GarageGlyphType.Car, GarageColors.Muted, Modifier.size(56.dp))
                    Spacer(Modifier.height(16.dp))
                    GarageText(labels.emptyCatalog, fontFamily, 21.sp)
                    Spacer(Modifier.height(8.dp))
                    GarageText(
                        labels.emptyCatalogDetail,
                        fontFamily,
                        14.sp,
                        color = GarageColors.Muted,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Returning early keeps the stage and vehicle widgets from composing with a null vehicle.
        // Below this point, smart casting lets the code treat vehicle as non-null.
        return
    }

    // GarageSectionStage supplies stageModifier, and each layout adds its own scrolling and
    // padding to it.
    GarageSectionStage(modifier) { stageModifier ->
        if (compact) {
            // The compact layout stacks everything in a vertical scroll. Its children get fixed
            // heights instead of weights, since a scrolling column has no finite height to share
            // out.
            Column(
                modifier = stageModifier
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GarageVehicleTitle(
                    vehicle = vehicle,
                    artwork = artwork,
                    fontFamily = fontFamily,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(76.dp),
                )
                // Four spec columns in the narrow stack, against one in the wide header row.
                GarageSpecsStrip(
                    vehicle = vehicle,
                    labels = labels,
                    fontFamily = fontFamily,
                    modifier = Modifier.fillMaxWidth(),
                    columns = 4,
                )
                // The showcase height is 62 percent of the screen width, clamped to 260 to 440.dp.
                // A 600.dp width gives 372.dp, 800.dp gives 496.dp lowered to 440.dp, and 400.dp
                // gives 248.dp raised to 260.dp.
                GarageVehicleShowcase(
                    selected = vehicle,
                    selectedIndex = selectedIndex,
                    vehicles = vehicles,
                    activeVehicleId = activeVehicleId,
                    onVehicleSelected = onVehicleSelected,
                    artwork = artwork,
                    labels = labels,
                    fontFamily = fontFamily,
                    modelPresetNames = modelPresetNames,
                    selectedModelPreset = selectedModelPreset,
                    onModelPresetSelected = onModelPresetSelected,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((screenWidth * 0.62f).coerceIn(260.dp, 440.dp)),
                )
                // Here the actions span the full width; in the wide layout they get the fixed
                // actionsWidth.
                CarsPaneActions(
                    vehicle = vehicle,
                    active = active,
                    activeVehicleId = activeVehicleId,
                    activatingVehicleId = activatingVehicleId,
                    activationError = activationError,
                    downloadingVehicleId = downloadingVehicleId,
                    downloadActionLabel = downloadActionLabel,
                    downloadCanBeCanceled = downloadCanBeCanceled,
                    onCancelDownload = onCancelDownload,
                    onActivateSound = onActivateSound,
                    onPurchaseSound = onPurchaseSound,
                    onDownloadSound = onDownloadSound,
                    onDeactivateSound = onDeactivateSound,
                    labels = labels,
                    fontFamily = fontFamily,
                )(Modifier.fillMaxWidth())
                // The auto-start toggle comes last in the stack, so on short screens it is reached
                // by scrolling.
                GarageAutoStartRow(
                    checked = autoStartSound,
                    onCheckedChange = onAutoStartSoundChange,
                    label = labels.autoStartSound,
                    fontFamily = fontFamily,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Wide layout: a header row, then the showcase filling the remaining height, then the
            // toggle at the bottom, with no scrolling.
            Column(modifier = stageModifier.padding(18.dp)) {
                // The fixed-width actions are measured first. The title and specs then split what
                // is left by weight, 0.55 to 2, which is about 22 and 78 percent after the 16.dp
                // gaps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GarageVehicleTitle(
                        vehicle = vehicle,
                        artwork = artwork,
                        fontFamily = fontFamily,
                        modifier = Modifier
                            .weight(0.55f)
                            .height(72.dp),
                    )
                    GarageSpecsStrip(
                        vehicle = vehicle,
                        labels = labels,
                        fontFamily = fontFamily,
                        modifier = Modifier.weight(2f),
                        columns = 1,
                    )
                    // actionsWidth stays fixed however wide the screen is, between 230 and 300.dp
                    // as computed in invoke.
                    CarsPaneActions(
                        vehicle = vehicle,
                        active = active,
                        activeVehicleId = activeVehicleId,
                        activatingVehicleId = activatingVehicleId,
                        activationError = activationError,
                        downloadingVehicleId = downloadingVehicleId,
                        downloadActionLabel = downloadActionLabel,
                        downloadCanBeCanceled = downloadCanBeCanceled,
                        onCancelDownload = onCancelDownload,
                        onActivateSound = onActivateSound,
                        onPurchaseSound = onPurchaseSound,
                        onDownloadSound = onDownloadSound,
                        onDeactivateSound = onDeactivateSound,
                        labels = labels,
                        fontFamily = fontFamily,
                    )(Modifier.width(actionsWidth))
                }
                // weight(1f) makes the showcase take all the height left between the header row
                // and the toggle.
                GarageVehicleShowcase(
                    selected = vehicle,
                    selectedIndex = selectedIndex,
                    vehicles = vehicles,
                    activeVehicleId = activeVehicleId,
                    onVehicleSelected = onVehicleSelected,
                    artwork = artwork,
                    labels = labels,
                    fontFamily = fontFamily,
                    modelPresetNames = modelPresetNames,
                    selectedModelPreset = selectedModelPreset,
                    onModelPresetSelected = onModelPresetSelected,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(top = 6.dp),
                )
                GarageAutoStartRow(
                    checked = autoStartSound,
                    onCheckedChange = onAutoStartSoundChange,
                    label = labels.autoStartSound,
                    fontFamily = fontFamily,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                )
            }
        }
    }
}

/**
 * Chooses what fills the content area from the current section. Reading sectionState.value during
 * composition subscribes this function to it, so any write swaps the content.
 */
@Composable
private fun TabPane(
    displaysContent: @Composable ((Modifier) -> Unit)?,
    compact: Boolean,
    settingsContent: @Composable ((Modifier, () -> Unit) -> Unit)?,
    sectionState: MutableState<BranoRelGarageDestination>,
    myCar: MyCarSnapshot,
    myCarTrend: List<MyCarTrendSample>,
    fontFamily: FontFamily,
    selected: BranoRelVehicleUi?,
    isCatalogLoading: Boolean,
    labels: BranoRelGarageLabels,
    active: BranoRelVehicleUi?,
    activeVehicleId: String?,
    activatingVehicleId: String?,
    activationError: BranoRelVehicleActivationError?,
    downloadingVehicleId: String?,
    downloadActionLabel: String?,
    downloadCanBeCanceled: Boolean,
    onCancelDownload: () -> Unit,
    onActivateSound: (String) -> Unit,
    onPurchaseSound: (String) -> Unit,
    onDownloadSound: (String) -> Unit,
    onDeactivateSound: (String) -> Unit,
    selectedIndex: Int,
    vehicles: List<BranoRelVehicleUi>,
    onVehicleSelected: (String) -> Unit,
    artwork: @Composable (BranoRelVehicleUi, BranoRelVehicleArtworkRole, Modifier) -> Unit,
    modelPresetNames: List<String>,
    selectedModelPreset: String?,
    onModelPresetSelected: (String) -> Unit,
    autoStartSound: Boolean,
    onAutoStartSoundChange: (Boolean) -> Unit,
    actionsWidth: Dp,
    screenWidth: Dp,
    modifier: Modifier,
) {
    // Cars, Home and any other destination without a branch fall to the else branch and show the
    // cars pane.
    when (sectionState.value) {
        // My Car shows MyCarPanel inside the stage, using the snapshot and the trend samples.
        BranoRelGarageDestination.MyCar -> GarageSectionStage(modifier) { panel ->
            MyCarPanel(myCar, myCarTrend, fontFamily, panel)
        }
        BranoRelGarageDestination.Displays -> {
            // When the displays slot is set, it becomes the stage's content and receives the stage
            // modifier. When it is null, let yields null and the cars pane is shown instead.
            displaysContent?.let { content -> GarageSectionStage(modifier, content) }
                ?: CarsPane(
                    selected,
                    isCatalogLoading,
                    labels,
                    fontFamily,
                    active,
                    activeVehicleId,
                    activatingVehicleId,
                    activationError,
                    downloadingVehicleId,
                    downloadActionLabel,
                    downloadCanBeCanceled,
                    onCancelDownload,
                    onActivateSound,
                    onPurchaseSound,
                    onDownloadSound,
                    onDeactivateSound,
                    selectedIndex,
                    vehicles,
                    onVehicleSelected,
                    artwork,
                    modelPresetNames,
                    selectedModelPreset,
                    onModelPresetSelected,
                    autoStartSound,
                    onAutoStartSoundChange,
                    actionsWidth,
                    screenWidth,
                    compact,
                    modifier,
                )
        }
        // The settings slot gets the outer modifier directly, without a stage, plus a close
        // callback that returns to Cars. A non-null slot's invoke returns Unit, so the elvis
        // fallback to the cars pane runs only when settingsContent is null.
        BranoRelGarageDestination.Settings -> settingsContent?.invoke(modifier) {
            sectionState.value = BranoRelGarageDestination.Cars
        } ?: CarsPane(
            selected,
            isCatalogLoading,
            labels,
            fontFamily,
            active,
            activeVehicleId,
            activatingVehicleId,
            activationError,
            downloadingVehicleId,
            downloadActionLabel,
            downloadCanBeCanceled,
            onCancelDownload,
            onActivateSound,
            onPurchaseSound,
            onDownloadSound,
            onDeactivateSound,
            selectedIndex,
            vehicles,
            onVehicleSelected,
            artwork,
            modelPresetNames,
            selectedModelPreset,
            onModelPresetSelected,
            autoStartSound,
            onAutoStartSoundChange,
            actionsWidth,
            screenWidth,
            compact,
            modifier,
        )
        else -> CarsPane(
            selected,
            isCatalogLoading,
            labels,
            fontFamily,
            active,
            activeVehicleId,
            activatingVehicleId,
            activationError,
            downloadingVehicleId,
            downloadActionLabel,
            downloadCanBeCanceled,
            onCancelDownload,
            onActivateSound,
            onPurchaseSound,
            onDownloadSound,
            onDeactivateSound,
            selectedIndex,
            vehicles,
            onVehicleSelected,
            artwork,
            modelPresetNames,
            selectedModelPreset,
            onModelPresetSelected,
            autoStartSound,
            onAutoStartSoundChange,
            actionsWidth,
            screenWidth,
            compact,
            modifier,
        )
    }
}
