/*
 * The local link to the car's own adbd (127.0.0.1:5555, served as the shell user), through which
 * the cluster's AutoContainer Binder service and the OEM ADAS receiver are reached. start opens a
 * session and checks that it runs as uid 2000; resolveAutoContainerService finds the one
 * AutoContainer service; step sequences go through autoContainerSequenceRequest; request sends the
 * named ADAS frames to the OEM receiver. The app's ADB key pair is kept in its files, and the
 * first connection waits until USB debugging is allowed for that key on the head unit. Every
 * failure is written back as lastError. The port can be set with -Dbranorel.adbPort.
 */
package app.branorel.central.evsoundcast.transport

import android.content.Context
import app.branorel.central.evsoundcast.adas.AdasProxyContract
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClusterProxyBootstrap(context: Context) {
    private val app = context.applicationContext

    @Volatile var connected: Boolean = false
    @Volatile var usbAuthorizationPending: Boolean = false
    @Volatile var lastError: String? = null
    @Volatile var uid: String? = null
    @Volatile var autoContainerServiceName: String? = null

    /** Opens one session and keeps connected only when it runs as the shell user. */
    suspend fun start(): Boolean = withContext(Dispatchers.IO) {
        try {
            openAdb(TIMEOUT_MILLIS).use { adb ->
                val response = adb.shell("id")
                uid = Regex("uid=(\\d+)").find(response.output)?.groupValues?.getOrNull(1)
                connected = response.exitCode == 0 && uid == SHELL_UID
                usbAuthorizationPending = false
                lastError = if (connected) null else "UID ADB inesperado: $uid"
            }
        } catch (error: Throwable) {
            recordFailure(error)
        }
        connected
    }

    fun stop() {
        connected = false
        autoContainerServiceName = null
    }

    /** The one AutoContainer service in `service list`, or null when there is none or several. */
    suspend fun resolveAutoContainerService(): String? = withContext(Dispatchers.IO) {
        try {
            openAdb(TIMEOUT_MILLIS).use { adb ->
                val services = adb.shell("service list")
                AUTOCONTAINER_SERVICE_NAMES.filter { candidate ->
                    Regex("(?m)^\\s*\\d+\\s+$candidate:").containsMatchIn(services.output)
                }.singleOrNull().takeIf { services.exitCode == 0 }
            }.also { autoContainerServiceName = it }
        } catch (error: Throwable) {
            recordFailure(error)
            null
        }
    }

    fun isAllowedAutoContainerInfo(info: Int): Boolean = info in ALLOWED_INFOS

    fun openAdb(timeoutMillis: Int): Dadb =
        Dadb.create(ADB_HOST, adbPort(), keyPair(), timeoutMillis, timeoutMillis)

    /**
     * `service call` prints the reply parcel; the first word is the exception code, 0 when the
     * call went through, e.g. "Result: Parcel(00000000    '....')".
     */
    fun isAcceptedBinderReply(output: String): Boolean =
        Regex("Result: Parcel\\((?:\\s*0x[0-9a-fA-F]+:)?\\s*00000000\\b").containsMatchIn(output)

    suspend fun sendAutoContainerSequence(
        steps: List<AutoContainerStep>,
        continueAfterFailure: Boolean,
    ): ProxyResponse = withContext(Dispatchers.IO) {
        autoContainerSequenceRequest(steps, this@ClusterProxyBootstrap, continueAfterFailure)
    }

    /**
     * With a cluster surface already there the RCC reload is skipped. Otherwise beforeReload
     * persists the journal first, and nothing is sent when it could not.
     */
    suspend fun prepareRccProjection(displayExists: Boolean, beforeReload: () -> Boolean): ProxyResponse {
        if (displayExists) return ProxyResponse(true, payload = "reload=skipped")
        if (!beforeReload()) return ProxyResponse(false, "journal RCC não persistido")
        val reload = sendAutoContainerSequence(BydClusterSequences.RCC_RELOAD, continueAfterFailure = false)
        return if (reload.success) reload.copy(payload = "reload=done ${reload.payload}") else reload
    }

    /** Sends the frames of one named ADAS command to the OEM CAN receiver, in order. */
    suspend fun request(command: String): ProxyResponse = withContext(Dispatchers.IO) {
        val frames = when (command) {
            "SEND_ADAS_HIDE_SEQUENCE" -> AdasProxyContract.HIDE_SEQUENCE
            "SEND_ADAS_RESTORE_FRAME" -> listOf(AdasProxyContract.RESTORE_FRAME)
            else -> return@withContext ProxyResponse(false, "comando desconhecido: $command")
        }
        if (!frames.all(AdasProxyContract::isAllowedFrame)) {
            return@withContext ProxyResponse(false, "frame ADAS fora da allowlist")
        }
        try {
            openAdb(TIMEOUT_MILLIS).use { adb ->
                for (frame in frames) {
                    val response = adb.shell("am broadcast -n $ADAS_RECEIVER --es frame $frame")
                    if (response.exitCode != 0 || !response.output.contains("Broadcast completed")) {
                        return@withContext ProxyResponse(false, "frame ADAS $frame recusado: ${response.allOutput.trim()}")
                    }
                }
            }
            ProxyResponse(true, payload = frames.joinToString(">"))
        } catch (error: Throwable) {
            recordFailure(error)
            ProxyResponse(false, lastError)
        }
    }

    private fun recordFailure(error: Throwable) {
        connected = false
        lastError = adbErrorText(error)
        if (adbFailureNeedsUsbPermission(lastError)) usbAuthorizationPending = true
    }

    /** The app's own ADB key, made on first use; the head unit asks once to allow it. */
    private fun keyPair(): AdbKeyPair {
        val dir = File(app.filesDir, "adb").apply { mkdirs() }
        val privateKey = File(dir, "adbkey")
        val publicKey = File(dir, "adbkey.pub")
        if (!privateKey.exists() || !publicKey.exists()) AdbKeyPair.generate(privateKey, publicKey)
        return AdbKeyPair.read(privateKey, publicKey)
    }

    private fun adbPort(): Int = System.getProperty("branorel.adbPort")?.toIntOrNull() ?: ADB_PORT

    companion object {
        val AUTOCONTAINER_SERVICE_NAMES = listOf("AutoContainer", "auto_container")
        private const val ADB_HOST = "127.0.0.1"
        private const val ADB_PORT = 5555
        private const val SHELL_UID = "2000"
        private const val TIMEOUT_MILLIS = 8000
        private const val ADAS_RECEIVER = "com.byd.clusterdebug/.BroadcastReceiverCAN"
        private val ALLOWED_INFOS = setOf(
            BydClusterCommands.RESTORE_ORIGINAL,
            BydClusterCommands.PROFILE_10_25,
            BydClusterCommands.PROJECTION_FULLSCREEN,
            BydClusterCommands.CREATE_OR_REFRESH_DISPLAY,
            BydClusterCommands.PROJECTION_OFF,
            BydClusterCommands.PREPARE_COMPACT_LAYOUT,
            BydClusterCommands.RESTORE_NATIVE_LAYOUT,
        )
    }
}

/** The error's own message (or that of its first cause that has one), else its class name. */
internal fun adbErrorText(error: Throwable): String =
    generateSequence(error) { it.cause }.firstNotNullOfOrNull { it.message?.takeIf(String::isNotBlank) }
        ?.let { if (error is SocketTimeoutException) "tempo esgotado: $it" else it }
        ?: error.javaClass.simpleName

/**
 * The head unit's adbd answers an unknown key only after USB debugging was allowed on its
 * screen, so a session that asks for authorization or times out waiting is waiting for that.
 */
internal fun adbFailureNeedsUsbPermission(error: String?): Boolean {
    val text = error?.lowercase() ?: return false
    return "auth" in text || "tempo esgotado" in text || "timed out" in text
}
