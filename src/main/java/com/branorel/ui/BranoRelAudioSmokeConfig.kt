/*
 * Holds seven tunable numbers with defaults, and construction (including copy) throws
 * IllegalArgumentException when any value falls outside its range.
 */
package com.branorel.ui

data class BranoRelAudioSmokeConfig(
    val lifetimeSeconds: Float = 1.5f,
    val emissionIntervalMillis: Long = 50L,
    val risePerSecond: Float = 0.10f,
    val expansionPerSecond: Float = 0.06f,
    val widthMultiplier: Float = 1.6f,
    val opacityMultiplier: Float = 1.0f,
    val fadeExponent: Float = 1.2f,
) {
    /**
     * Ranges are closed, so endpoints pass, while NaN fails every check; every default lies inside
     * its range.
     */
    init {
        require(lifetimeSeconds in 0.1f..5.0f)
        require(emissionIntervalMillis in 16L..500L)
        require(risePerSecond in 0.0f..1.0f)
        require(expansionPerSecond in 0.0f..1.0f)
        require(widthMultiplier in 0.1f..5.0f)
        require(opacityMultiplier in 0.0f..3.0f)
        require(fadeExponent in 0.1f..5.0f)
    }
}
