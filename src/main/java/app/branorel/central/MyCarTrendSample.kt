package app.branorel.central

/** One trend sample taken at [elapsedMs]. */
data class MyCarTrendSample(
    val elapsedMs: Long,
    val socPercent: Float?,
    val rangeKm: Float?,
    val batteryTempC: Float?,
)
