/*
 * Holds dial settings with defaults, and construction (including copy) throws
 * IllegalArgumentException on any out-of-range value.
 */
package com.branorel.ui

data class BranoRelDialConfig(
    val maxRpm: Float = 8000f,
    val redlineRpm: Float = 7000f,
    val shiftLightWindowRpm: Float = 1800f,
    val animationMillis: Int = 120,
    val showShiftAdvice: Boolean = true,
    val trailEnabled: Boolean = true,
    val trailMaxDegrees: Float = 67f,
    val trailFullSpeedRpmPerSecond: Float = 5500f,
    val powerHistoryWindowMillis: Long = 6_000L,
    val dialOpacity: Float = 0.8f,
) {
    /**
     * redlineRpm is bounded by maxRpm, so a redline of 9000 with the default max of 8000 fails;
     * isFinite rejects NaN and infinities, and an animationMillis of 0 passes.
     */
    init {
        require(maxRpm.isFinite() && maxRpm > 0f)
        require(redlineRpm in 0f..maxRpm)
        require(shiftLightWindowRpm.isFinite() && shiftLightWindowRpm > 0f)
        require(animationMillis >= 0)
        require(trailMaxDegrees in 3f..90f)
        require(trailFullSpeedRpmPerSecond.isFinite() && trailFullSpeedRpmPerSecond > 0f)
        require(powerHistoryWindowMillis > 0L)
        require(dialOpacity in 0f..1f)
    }
}
