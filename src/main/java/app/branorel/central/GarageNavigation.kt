/*
 * The garage's tabs, one item per section offered, in the order of BranoRelGarageDestination. A
 * compact navigation is the side rail (glyph over a short label, stacked); otherwise it is a strip
 * across the screen (glyph beside the label). A tap selects the section and reports it through
 * onNavigate.
 */
package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GarageNavigation(
    labels: BranoRelGarageLabels,
    fontFamily: FontFamily,
    onNavigate: (BranoRelGarageDestination) -> Unit,
    compact: Boolean,
    selectedSection: BranoRelGarageDestination,
    modifier: Modifier = Modifier,
    sections: Set<BranoRelGarageDestination>,
    onSelect: (BranoRelGarageDestination) -> Unit,
) {
    val items = BranoRelGarageDestination.entries.filter {
        it != BranoRelGarageDestination.Home && it in sections
    }
    val item: @Composable (BranoRelGarageDestination, Modifier) -> Unit = { section, itemModifier ->
        val isSelected = section == selectedSection
        val tint = if (isSelected) GarageColors.Lime else GarageColors.Muted
        val itemBase = itemModifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) GarageColors.Lime.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(role = Role.Tab) {
                onSelect(section)
                onNavigate(section)
            }
            .semantics { selected = isSelected }
            .padding(8.dp)
        if (compact) {
            Column(itemBase, horizontalAlignment = Alignment.CenterHorizontally) {
                GarageGlyph(section.glyph, tint, Modifier.size(26.dp))
                GarageText(labels.destination(section), fontFamily, 11.sp, color = tint, textAlign = TextAlign.Center, maxLines = 2)
            }
        } else {
            Row(itemBase, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GarageGlyph(section.glyph, tint, Modifier.size(22.dp))
                GarageText(labels.destination(section), fontFamily, 14.sp, color = tint, maxLines = 1)
            }
        }
    }
    if (compact) {
        Column(
            modifier = modifier
                .background(GarageColors.PanelDeep)
                .padding(vertical = 12.dp, horizontal = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items.forEach { item(it, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(
            modifier = modifier
                .background(GarageColors.PanelDeep)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items.forEach { item(it, Modifier.weight(1f)) }
        }
    }
}
