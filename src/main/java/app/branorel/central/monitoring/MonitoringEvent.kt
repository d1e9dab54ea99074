package app.branorel.central.monitoring

import kotlinx.serialization.Serializable

/**
 * 이벤트 1건. 이름과 발생 시각, 선택적인 속성 맵을 담는다.
 */
@Serializable
data class MonitoringEvent(
    val name: String,
    val occurredAt: String,
    val attributes: Map<String, String> = emptyMap(),
)
