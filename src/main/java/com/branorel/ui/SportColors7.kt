/*
 * Holds three Compose colors in 0xAARRGGBB form, all fully opaque.
 */
package com.branorel.ui

import androidx.compose.ui.graphics.Color

private object SportColors7 {
    val background = Color(0xFF08090B)
    val blue = Color(0xFF419EFF)
    val red = Color(0xFFFF392E)
}
