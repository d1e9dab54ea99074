package com.branorel.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Bundles drawn points, ink color, nanosecond birth time and smoke configuration into one value.
 */
private data class AudioGhost5(
    val points: List<Offset>,
    val ink: Color,
    val bornNanos: Long,
    val config: BranoRelAudioSmokeConfig
)
