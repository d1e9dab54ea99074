package com.branorel.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Same four fields as AudioTrail7; data-class equality compares all of them, including config.
 */
private data class AudioTrail8(
    val points: List<Offset>,
    val color: Color,
    val bornNanos: Long,
    val config: BranoRelAudioSmokeConfig
)
