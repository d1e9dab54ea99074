package app.branorel.central.platform.ws

import app.branorel.central.platform.pairing.PairingStatusCode

/** 配对会话状态事件。 */
data class PairingStateEvent(
    val version: Int,
    val sessionId: String,
    val status: PairingStatusCode,
    val expiresAt: String,
    val completedAt: String?,
    val deviceStatus: String?,
    val sequence: Long,
    val emittedAt: String,
)
