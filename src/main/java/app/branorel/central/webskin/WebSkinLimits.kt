/*
 * Optional rpm thresholds for a skin: maximum, redline and shift points.
 */
package app.branorel.central.webskin

data class WebSkinLimits(
    val maxRpm: Float?,
    val redlineRpm: Float?,
    val shiftUpRpm: Float?,
    val shiftDownRpm: Float?,
)
