package app.branorel.central.monitoring

/**
 * 샘플 1건의 원시 입력. 모든 값은 선택적이며 기본값은 null이다.
 */
data class SampleReading(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyM: Float? = null,
    val speedKmh: Float? = null,
    val vehicleSpeedKmh: Float? = null,
    val turnLeft: Boolean? = null,
    val turnRight: Boolean? = null,
    val batteryPercent: Float? = null,
    val batteryTempC: Float? = null,
    val powerKw: Float? = null,
    val rangeKm: Float? = null,
)
