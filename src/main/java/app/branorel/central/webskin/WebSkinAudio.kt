/*
 * Reduces PCM samples to at most 64 signed band values, an RMS level and a peak, after rejecting
 * empty or stale input. from only forwards the engine frame's samples to fromSamples.
 */
package app.branorel.central.webskin

import com.branorel.ui.BranoRelAudioFrame
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** An audio frame reduced to exactly what a skin is allowed to see. */
class WebSkinAudio private constructor(
    val wave: FloatArray,
    val level: Float,
    val peak: Float,
    val ageMillis: Long,
) {
    companion object {
        /** From the engine's own frame — `null` if it is empty or older than one second. */
        fun from(frame: BranoRelAudioFrame, ageMillis: Long): WebSkinAudio? =
            fromSamples(frame.samples, ageMillis)

        /**
         * The shared reducer for PCM samples. Stale frames are rejected first, samples are
         * validated (NaN/inf read as silence, never as loud), and the wave is at most 64 points
         * of ±1 — a band beyond ±1 is clipping, not louder.
         */
        fun fromSamples(samples: List<Float>, ageMillis: Long): WebSkinAudio? {
            if (samples.isEmpty() || ageMillis > WebSkinContract.AUDIO_MAX_AGE_MILLIS) return null
            val bandCount = WebSkinContract.AUDIO_WAVE_POINTS.coerceAtMost(samples.size)
            var sum = 0.0
            var peak = 0f
            val wave = FloatArray(bandCount) { band ->
                val start = band.toLong() * samples.size / bandCount
                val end = (band + 1).toLong() * samples.size / bandCount
                var strongest = 0f
                for (index in start.toInt() until end.toInt()) {
                    val sample = samples[index].takeIf { it.isFinite() }?.coerceIn(-1f, 1f) ?: 0f
                    // Keeps the signed sample of largest magnitude; on a tie the earlier one
                    // stays.
                    if (abs(sample) > abs(strongest)) strongest = sample
                }
                sum += strongest.toDouble() * strongest
                peak = max(peak, abs(strongest))
                strongest
            }
            // Negative ages pass the staleness check and are stored as 0.
            return WebSkinAudio(wave, sqrt(sum / bandCount).toFloat(), peak, ageMillis.coerceAtLeast(0))
        }
    }
}
