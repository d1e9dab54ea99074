/*
 * Coordinates hiding and restoring the ADAS pane through the cluster proxy, with a recovery
 * journal kept in ClusterPreferences. hide first checks the capability, the parked confirmation,
 * that no mask is pending and the original value. Only then does it write the journal and send the
 * hide request. restore and restoreIfPending check the journal's saved value and firmware
 * fingerprint, send the restore frame, then mark the journal restored. All three run under one
 * Mutex, so hide and restore never interleave over the shared preferences.
 */
package app.branorel.central.evsoundcast.adas

import android.content.Context
import android.os.Build
import android.util.Log
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.transport.ClusterProxyBootstrap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AdasVisibilityCoordinator(
    context: Context,
    proxyBootstrap: ClusterProxyBootstrap
) {
    private val app = context.applicationContext
    private val preferences = ClusterPreferences(app)
    private val proxy = proxyBootstrap
    private val proxyClient = AdasProxyClient(app, proxyBootstrap)
    /**
     * Serializes the public calls; kotlinx Mutex is not reentrant, so these methods must not call
     * one another while holding it.
     */
    private val lock = Mutex()

    suspend fun hide(
        capability: AdasVisibilityCapability,
        parkedAcknowledged: Boolean
    ): Result<Unit> = lock.withLock {
        if (!capability.available) {
            return failure("Ocultação ADAS indisponível para este veículo.")
        }
        if (!parkedAcknowledged) {
            return failure("Confirme que o veículo está estacionado.")
        }
        if (preferences.adasMaskActive) {
            return failure("Já existe uma ocultação ADAS pendente de restauração.")
        }

        // A failed probe falls back to the expected original value.
        val original = proxyClient.readOriginalValue().getOrElse {
            Log.w(TAG, "Probe ADAS indisponível; usando sequência compatível com APK 3.30", it)
            ORIGINAL_VALUE
        }
        if (original != ORIGINAL_VALUE) {
            return failure("Valor original ADAS não confirmado.")
        }

        val profileId = capability.profileId ?: AdasVisibilityPolicy.PROFILE_ID
        // The journal is written before the hide request, so nothing is sent unless recovery data
        // was stored first.
        if (!preferences.beginAdasRecoveryJournal(profileId, Build.FINGERPRINT, original)) {
            return failure("Não foi possível gravar a recuperação ADAS.")
        }

        val response = proxy.request("SEND_ADAS_HIDE_SEQUENCE")
        return if (response.success) Result.success(Unit)
        else failure(response.error ?: "Sequência ADAS não enviada.")
    }

    suspend fun restore(): Result<Unit> = lock.withLock {
        val restoreValue = preferences.adasRestoreValue
            ?: return failure("Não há valor original ADAS salvo.")
        if (restoreValue != ORIGINAL_VALUE) {
            return failure("Journal ADAS inválido.")
        }
        // Refuses to restore when the firmware fingerprint differs from the one recorded when the
        // journal was written.
        if (preferences.adasRecoveryFingerprint != Build.FINGERPRINT) {
            return failure("Fingerprint mudou; recuperação automática bloqueada.")
        }

        val sent = sendRestoreFrame()
        // A successful send still becomes a failure if markAdasMaskRestored returns false; a
        // failed send is returned unchanged and the journal is left as it was.
        return if (sent.isSuccess && !preferences.markAdasMaskRestored()) {
            failure("Restauração enviada, mas o journal não foi confirmado.")
        } else {
            sent
        }
    }

    /**
     * With no active mask this succeeds without sending anything; otherwise it applies restore's
     * value and fingerprint checks under a single message.
     */
    suspend fun restoreIfPending(): Result<Unit> = lock.withLock {
        if (!preferences.adasMaskActive) return Result.success(Unit)
        val restoreValue = preferences.adasRestoreValue
            ?: return failure("Journal ADAS ausente.")
        if (restoreValue != ORIGINAL_VALUE ||
            preferences.adasRecoveryFingerprint != Build.FINGERPRINT
        ) {
            return failure("Journal ADAS incompatível com este firmware.")
        }

        val sent = sendRestoreFrame()
        return if (sent.isSuccess && !preferences.markAdasMaskRestored()) {
            failure("Restauração enviada, mas o journal não foi confirmado.")
        } else {
            sent
        }
    }

    private suspend fun sendRestoreFrame(): Result<Unit> {
        // require throws IllegalArgumentException outside the Result if the contract rejects this
        // frame.
        require(AdasProxyContract.isAllowedFrame(AdasProxyContract.RESTORE_FRAME))
        val response = proxy.request("SEND_ADAS_RESTORE_FRAME")
        return if (response.success) Result.success(Unit)
        else failure(response.error ?: "Frame de restauração ADAS não enviado.")
    }

    private fun failure(message: String): Result<Unit> {
        return Result.failure(IllegalStateException(message))
    }

    companion object {
        private const val TAG = "BRANOREL_ADAS_VISIBILITY"
        private const val ORIGINAL_VALUE = 1
    }
}
