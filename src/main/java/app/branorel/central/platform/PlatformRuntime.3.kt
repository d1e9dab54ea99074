/*
 * Keeps one process-wide UI state flow that download cancellation and device authentication both
 * update through compare-and-set retry loops, so concurrent writers don't overwrite each other's
 * fields. The download job and active-download fields are guarded by a monitor lock, and
 * authentication is serialized by a coroutine mutex. Authentication marks the state LOADING,
 * fetches the current principal, tries to bind the hardware identity, then records READY with the
 * provisioning result, or turns failures into registration, provisioning reset or a published
 * error.
 */
package app.branorel.central.platform

import android.util.Log
import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.download.DownloadStatusCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

// Holds the shared download and authentication state and the code that cancels
// a package download and authenticates the device.
object PlatformRuntime {
    private const val AUTH_TAG = "BranoRelAuth"

    private val lock = Any()
    private val authMutex = Mutex()
    private val mutableState = MutableStateFlow(PlatformUiState())
    private var platform: CentralPlatform? = null
    private var downloadJob: Job? = null
    private var activeDownload: ActiveDownload? = null

    val state: StateFlow<PlatformUiState> = mutableState.asStateFlow()

    fun cancelPackageDownload() {
        // Quick check without the lock, so an idle or finished download is left untouched; the
        // status can still change after this, which the loop below checks again.
        if (
            mutableState.value.downloadStatus !in setOf(
                DownloadStatusCode.AUTHORIZED,
                DownloadStatusCode.DOWNLOADING,
            )
        ) {
            return
        }
        synchronized(lock) {
            downloadJob?.cancel()
            downloadJob = null
            activeDownload = null
        }
        // Retries until a write wins against the latest value; if the status left AUTHORIZED or
        // DOWNLOADING meanwhile, the unchanged value is written back, which ends the loop without
        // a reset.
        while (true) {
            val current = mutableState.value
            val cancelled = if (
                current.downloadStatus in
                    setOf(DownloadStatusCode.AUTHORIZED, DownloadStatusCode.DOWNLOADING)
            ) {
                // For example, a download at 40 of 100 bytes returns to NOT_STARTED with both
                // counters at 0.
                current.copy(
                    downloadStatus = DownloadStatusCode.NOT_STARTED,
                    downloadVersion = null,
                    downloadDownloadedBytes = 0,
                    downloadTotalBytes = 0,
                    downloadError = null,
                )
            } else {
                current
            }
            if (mutableState.compareAndSet(current, cancelled)) return
        }
    }

    private suspend fun ensureAuthenticated(currentPlatform: CentralPlatform): Boolean =
        authMutex.withLock {
            while (true) {
                val current = mutableState.value
                // deactivated stays true until the success path below clears it.
                if (
                    mutableState.compareAndSet(
                        current,
                        current.copy(
                            status = PlatformStatusCode.LOADING,
                            deactivated = true,
                            error = null,
                        ),
                    )
                ) {
                    break
                }
            }
            try {
                val principal = currentPlatform.api.me()
                val identity = currentPlatform.hardwareIdentity.read()
                // Only a non-null identity is bound, and only ApiException from binding is
                // swallowed; other exceptions reach the outer handlers.
                if (identity != null) {
                    try {
                        currentPlatform.api.bindHardwareIdentity(identity)
                    } catch (exception: ApiException) {
                        // A failed hardware binding does not fail authentication.
                    }
                }
                while (true) {
                    val current = mutableState.value
                    // This side effect runs again on every retry of the compare-and-set; other
                    // statuses leave offline provisioning alone and keep the current
                    // localProvisioned.
                    when (principal.status) {
                        "active" -> currentPlatform.offlineState.markProvisioned(principal.sub)
                        "unclaimed" -> currentPlatform.offlineState.clearProvisioning()
                    }
                    val nextState = current.copy(
                        status = PlatformStatusCode.READY,
                        deviceId = principal.sub,
                        deviceStatus = principal.status,
                        localProvisioned = when (principal.status) {
                            "active" -> true
                            "unclaimed" -> false
                            else -> current.localProvisioned
                        },
                        deactivated = false,
                        error = null,
                    )
                    if (mutableState.compareAndSet(current, nextState)) break
                }
                true
            } catch (exception: ApiException.Http) {
                // On 401 the result of registerDevice becomes this call's result; on 403 local
                // provisioning is cleared before the error is shown.
                if (exception.statusCode == 401) {
                    registerDevice(currentPlatform)
                } else if (exception.statusCode == 403) {
                    clearLocalProvisioning(currentPlatform)
                    publishError(exception)
                    false
                } else {
                    publishError(exception)
                    false
                }
            } catch (exception: CancellationException) {
                // Rethrown before the generic handler so a cancelled caller isn't reported as
                // failed.
                throw exception
            } catch (exception: ApiException) {
                Log.e(AUTH_TAG, "Device authentication API failure", exception)
                publishError(exception)
                false
            } catch (exception: Exception) {
                Log.e(AUTH_TAG, "Device authentication failure", exception)
                // Unknown exceptions are logged and shown only as UNEXPECTED.
                publishError(PlatformErrorCode.UNEXPECTED)
                false
            }
        }

}
