/*
 * Draws one page of a horizontal vehicle carousel as a 16:10 card that tilts, shrinks and fades by
 * its distance from the pager's current scroll position. The page index picks a vehicle from the
 * list. Tapping the card passes that vehicle's id to the selection callback, unless the page is
 * already the selected index. When the vehicle's id matches the active id, an "active" badge and
 * optional model-preset chips are laid over the artwork. The class is itself a page function
 * (pager scope and page index), so a pager's content calls an instance for each page.
 */
package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

internal class HeroCarouselPage(
    private val vehicles: List<BranoRelVehicleUi>,
    private val activeId: String?,
    private val pager: PagerState,
    private val cardShape: RoundedCornerShape,
    private val selectedIndex: Int,
    private val onSelect: (String) -> Unit,
    private val labels: BranoRelGarageLabels,
    private val artwork: @Composable (BranoRelVehicleUi, BranoRelVehicleArtworkRole, Modifier) -> Unit,
    private val modelPresetNames: List<String>,
    private val selectedModelPreset: String?,
    private val onModelPresetSelected: (String) -> Unit,
    private val family: FontFamily,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    @Suppress("ModifierReused")
    override fun invoke(scope: PagerScope, page: Int) {
        // The page index must be within the vehicles list, or this lookup throws.
        val vehicle = vehicles[page]
        // A null activeId never equals an id, so then no card shows the active badge.
        val isActive = vehicle.id == activeId
        // Clicks are turned off on the selected page, so tapping the centred card does nothing.
        // Other cards report their id through onSelect.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 10f)
                .graphicsLayer {
                    // Rotate, shrink and fade the card as it moves away from the current page.
                    val pageOffset = (pager.currentPage - page) + pager.currentPageOffsetFraction
                    // For example, if the current page is 2, this is page 3 and the fraction is
                    // 0.25, then the offset is -0.75. That gives a rotation of -28.5°, a scale of
                    // 0.85, an alpha of about 0.66 and a shift of -7.5% of the width.
                    val progress = pageOffset.coerceIn(-1.5f, 1.5f)
                    // Capping this at 1 keeps the scale at 0.8 or more and the alpha at 0.55 or
                    // more, however far away the card is.
                    val absOffset = abs(progress).coerceAtMost(1f)
                    // Multiplying by density keeps the 3D perspective alike across screen
                    // densities.
                    cameraDistance = 12f * density
                    // Rotation stops at ±38° at one page away. The translation uses the wider ±1.5
                    // range, so it keeps growing a little past that point.
                    rotationY = progress.coerceIn(-1f, 1f) * 38f
                    val sc = 1f - 0.2f * absOffset
                    scaleX = sc
                    scaleY = sc
                    translationX = progress * size.width * 0.1f
                    alpha = 1f - 0.45f * absOffset
                    // The shadow goes from 22dp on the centred card down to 8.8dp at one page or
                    // more away.
                    shadowElevation = 22.dp.toPx() * (1f - absOffset * 0.6f)
                    // Clipping to the card shape makes the artwork and the shadow follow the
                    // rounded corners while the card is rotated.
                    shape = cardShape
                    clip = true
                }
                .background(Color.Black)
                .border(1.dp, Color.White.copy(alpha = 0.14f), cardShape)
                .clickable(
                    enabled = page != selectedIndex,
                    role = Role.Button,
                    onClick = { onSelect(vehicle.id) },
                )
                .semantics(mergeDescendants = false) {
                    contentDescription = vehicle.displayName
                    // The position is one-based, so the first card is reported as 1 of the total.
                    stateDescription = labels.vehiclePosition(page + 1, vehicles.size)
                },
        ) {
            // The artwork is drawn first and fills the card, so the badge row that follows is
            // drawn on top of it.
            artwork(vehicle, BranoRelVehicleArtworkRole.Hero, Modifier.fillMaxSize())
            if (isActive) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.Black.copy(alpha = 0.62f))
                            .border(
                                1.dp,
                                GarageColors.Lime.copy(alpha = 0.8f),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GarageGlyph(
                            type = GarageGlyphType.Wave,
                            tint = GarageColors.Lime,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = labels.active,
                            color = GarageColors.Lime,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.sp,
                            maxLines = 1,
                        )
                    }
                    // The chips appear only when there are presets. A weight with fill set to
                    // false lets them shrink to share the row, without stretching.
                    if (modelPresetNames.isNotEmpty()) {
                        GarageModeChips(
                            presets = modelPresetNames,
                            selected = selectedModelPreset,
                            onSelect = onModelPresetSelected,
                            label = labels.mode,
                            family = family,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                }
            }
        }
    }
}
