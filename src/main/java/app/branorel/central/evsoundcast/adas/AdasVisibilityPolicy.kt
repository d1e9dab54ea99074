/*
 * Decides whether ADAS hiding is offered, based on the cluster support check. Conditions are
 * tested in order, and the first one that fails returns an unavailable capability carrying its
 * reason. Only when all pass does it return the native-pane-hidden capability tagged with
 * PROFILE_ID.
 */
package app.branorel.central.evsoundcast.adas

import android.os.Build
import app.branorel.central.evsoundcast.core.ClusterSupportResult

object AdasVisibilityPolicy {
    /**
     * The coordinator falls back to this id when a capability carries none.
     */
    const val PROFILE_ID = "clusterdebug-adas-sequence-v1"

    fun evaluate(support: ClusterSupportResult?): AdasVisibilityCapability {
        if (support == null) {
            return AdasVisibilityCapability.unavailable("Suporte do veículo ainda não foi verificado.")
        }
        if (!support.supported) {
            return AdasVisibilityCapability.unavailable(
                "O cluster não confirmou suporte suficiente para um perfil ADAS."
            )
        }
        // Build.VERSION_CODES.Q is API 29, matching the message.
        if (support.apiLevel < Build.VERSION_CODES.Q) {
            return AdasVisibilityCapability.unavailable("O canal ADAS exige Android API 29 ou superior.")
        }
        if (!support.adasReceiverAvailable) {
            return AdasVisibilityCapability.unavailable(
                "Receiver OEM BroadcastReceiverCAN indisponível ou não exportado."
            )
        }

        return AdasVisibilityCapability(
            AdasVisibilityMode.BRANOREL_NATIVE_ADAS_PANE_HIDDEN,
            true,
            "Sequência compatível com o APK 3.30; exige leitura original e confirmação estacionada.",
            PROFILE_ID,
            true,
            false,
            true,
            false
        )
    }
}
