/*
 * Fixed ARGB palette for a dashboard; every constant is fully opaque, since each begins with alpha
 * FF.
 */
package com.branorel.ui

import androidx.compose.ui.graphics.Color

private object Dashboard9Colors {
    val background = Color(0xFF08090B)
    val face = Color(0xFF12151A)
    val track = Color(0xFF30343B)
    val text = Color(0xFFF4F4F4)
    val muted = Color(0xFFB4BAC5)
    val red = Color(0xFFFF392E)
    val green = Color(0xFFB9ED27)
    val amber = Color(0xFFFFD16B)
    val cyan = Color(0xFF68D7E6)
}
