package com.branorel.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Value record of trail points, their color, a nanosecond birth time and smoke configuration.
 */
private data class AudioTrail7(
    val points: List<Offset>,
    val color: Color,
    val bornNanos: Long,
    val config: BranoRelAudioSmokeConfig
)
