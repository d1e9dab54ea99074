package com.branorel.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Same shape as AudioGhost5: points, ink color, nanosecond birth time and smoke configuration.
 */
private data class AudioGhost6(
    val points: List<Offset>,
    val ink: Color,
    val bornNanos: Long,
    val config: BranoRelAudioSmokeConfig
)
