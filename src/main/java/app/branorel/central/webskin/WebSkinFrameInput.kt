/*
 * Groups one frame's skin inputs: telemetry, drive mode, rpm limits, link status, data age,
 * sequence, host time and optional audio.
 */
package app.branorel.central.webskin

import com.branorel.ui.BranoRelDriveMode
import com.branorel.ui.BranoRelTelemetry

data class WebSkinFrameInput(
    val telemetry: BranoRelTelemetry,
    val mode: BranoRelDriveMode,
    val limits: WebSkinLimits,
    val link: WebSkinLink,
    val ageMillis: Long?,
    val sequence: Long,
    val hostTimeMillis: Long,
    val audio: WebSkinAudio? = null,
)
