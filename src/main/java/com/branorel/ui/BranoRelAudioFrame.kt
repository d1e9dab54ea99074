/*
 * Downsamples mono PCM into at most 281 signed peak values, one per bin, for display.
 */
package com.branorel.ui

import kotlin.math.abs
import kotlin.math.min

class BranoRelAudioFrame private constructor(
    internal val samples: List<Float>
) {
    companion object {
        fun fromPcm(monoPcm: FloatArray): BranoRelAudioFrame {
            // Empty input yields an empty frame, which also avoids dividing by a zero count below.
            if (monoPcm.isEmpty()) return BranoRelAudioFrame(emptyList())
            // Inputs shorter than 281 get exactly one sample per bin.
            val count = min(281, monoPcm.size)
            val result = ArrayList<Float>(count)
            repeat(count) { bin ->
                val start = (bin.toLong() * monoPcm.size / count).toInt()
                val end = ((bin + 1L) * monoPcm.size / count).toInt()
                // Keep the sample with the largest magnitude; non-finite samples count as silence.
                var peak = 0f
                for (index in start until end) {
                    val sample = monoPcm[index].takeIf { it.isFinite() }?.coerceIn(-1f, 1f) ?: 0f
                    if (abs(sample) > abs(peak)) peak = sample
                }
                result += peak
            }
            return BranoRelAudioFrame(result)
        }
    }
}
