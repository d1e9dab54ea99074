/*
 * Defines the fixed dark palette for garage screens.
 */
package app.branorel.central

import androidx.compose.ui.graphics.Color

internal object GarageColors {
    /**
     * Each value is packed ARGB with alpha FF, so every color is fully opaque.
     */
    val Background = Color(0xFF050A0D)
    val Panel = Color(0xFF0B1216)
    val PanelDeep = Color(0xFF070D10)
    val Border = Color(0xFF29343A)
    val Text = Color(0xFFF4F5F4)
    val Muted = Color(0xFFA9B0B4)
    val Lime = Color(0xFFB9ED27)
}
