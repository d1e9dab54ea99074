/*
 * The garage's carousel of vehicle sounds: a pager of HeroCarouselPage cards with the selected one
 * centred and its neighbours tilted at the sides, and previous/next arrows. A finished drag selects
 * the card it lands on (GarageHeroCarouselSelectionCollector); a new selection from outside scrolls
 * the pager to it.
 */
package app.branorel.central

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import kotlin.jvm.internal.Ref

@Composable
internal fun GarageVehicleShowcase(
    selected: BranoRelVehicleUi,
    selectedIndex: Int,
    vehicles: List<BranoRelVehicleUi>,
    activeVehicleId: String?,
    onVehicleSelected: (String) -> Unit,
    artwork: @Composable (BranoRelVehicleUi, BranoRelVehicleArtworkRole, Modifier) -> Unit,
    labels: BranoRelGarageLabels,
    fontFamily: FontFamily,
    modelPresetNames: List<String>,
    selectedModelPreset: String?,
    onModelPresetSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (vehicles.isEmpty()) return
    val pager = rememberPagerState(initialPage = selectedIndex.coerceIn(vehicles.indices)) { vehicles.size }
    val cardShape = remember { RoundedCornerShape(22.dp) }
    val moved = remember { Ref.BooleanRef() }
    val latestSelection = rememberUpdatedState(selectedIndex)
    val latestVehicles = rememberUpdatedState(vehicles)
    val latestOnSelect = rememberUpdatedState(onVehicleSelected)
    val dragging = remember { mutableStateOf(false) }
    LaunchedEffect(pager) {
        // A drag is in progress from its start until its stop or cancel.
        pager.interactionSource.interactions.collect { interaction ->
            dragging.value = interaction is DragInteraction.Start
        }
    }
    LaunchedEffect(pager) {
        snapshotFlow { Triple(dragging.value, pager.targetPage, !pager.isScrollInProgress) }
            .collect(GarageHeroCarouselSelectionCollector(moved, latestSelection, latestVehicles, latestOnSelect))
    }
    LaunchedEffect(selectedIndex, vehicles.size) {
        if (selectedIndex in vehicles.indices && pager.currentPage != selectedIndex && !dragging.value) {
            pager.animateScrollToPage(selectedIndex)
        }
    }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The centred card takes 60% of the width, less if its 16:10 shape would not fit the
        // height; the padding leaves the rest to the neighbours at the sides.
        val cardWidth = min(maxWidth * 0.6f, maxHeight * 1.6f)
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = (maxWidth - cardWidth) / 2),
            pageSpacing = 8.dp,
            verticalAlignment = Alignment.CenterVertically,
            key = { vehicles[it].id },
        ) { page ->
            HeroCarouselPage(
                vehicles, activeVehicleId, pager, cardShape, selectedIndex, onVehicleSelected, labels,
                artwork, modelPresetNames, selectedModelPreset, onModelPresetSelected, fontFamily,
            )(this, page)
        }
        vehicles.getOrNull(selectedIndex - 1)?.let { previous ->
            CarouselArrow(GarageGlyphType.Previous, labels.previousVehicle, Modifier.align(Alignment.CenterStart)) {
                onVehicleSelected(previous.id)
            }
        }
        vehicles.getOrNull(selectedIndex + 1)?.let { next ->
            CarouselArrow(GarageGlyphType.Next, labels.nextVehicle, Modifier.align(Alignment.CenterEnd)) {
                onVehicleSelected(next.id)
            }
        }
    }
}

@Composable
private fun CarouselArrow(type: GarageGlyphType, description: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .padding(8.dp)
            .size(48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        GarageGlyph(type, GarageColors.Text, Modifier.size(28.dp))
    }
}
