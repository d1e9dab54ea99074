package com.branorel.ui

import androidx.compose.ui.graphics.Color

/**
 * Holds points as a FloatArray with birth time, lifetime, rise, expansion, opacity and color.
 */
private data class AudioTrail9(
    val points: FloatArray,
    val bornNanos: Long,
    val lifetimeSeconds: Float,
    val risePerSecond: Float,
    val expansionPerSecond: Float,
    val opacity: Float,
    val color: Color
)
