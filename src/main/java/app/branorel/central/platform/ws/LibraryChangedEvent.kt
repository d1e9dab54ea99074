package app.branorel.central.platform.ws

/** 资源库变更事件。 */
data class LibraryChangedEvent(
    val version: Int,
    val eventId: String,
    val reason: String,
    val productId: String?,
    val activationId: String?,
    val emittedAt: String,
)
