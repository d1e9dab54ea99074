/*
 * Sends a validated list of AutoContainer steps over a single ADB session. The list is checked
 * against the allowlist before connecting. Then the session uid is verified, the one AutoContainer
 * Binder service is located, and each step is issued as a service call. Connection details and
 * errors are written back onto the bootstrap object.
 */
package app.branorel.central.evsoundcast.transport

import dadb.Dadb
import kotlinx.coroutines.delay

internal suspend fun autoContainerSequenceRequest(
    steps: List<AutoContainerStep>,
    bootstrap: ClusterProxyBootstrap,
    continueAfterFailure: Boolean,
): ProxyResponse = try {
    // Failed checks throw inside the try, so they also come back as a failed ProxyResponse and
    // reset connected.
    require(steps.isNotEmpty()) { "sequência AutoContainer vazia" }
    require(steps.all { bootstrap.isAllowedAutoContainerInfo(it.info) }) { "sequência AutoContainer fora da allowlist" }
    // info=1 está proibido em qualquer sequência.
    require(steps.none { it.info == 1 }) { "comando AutoContainer info=1 proibido" }
    bootstrap.openAdb(8000).use { adb ->
        runAdbSequence(adb, steps, bootstrap, continueAfterFailure)
    }
} catch (error: Throwable) {
    // Any exception ends here, and lastError feeds both the returned error and the check for
    // pending USB permission.
    bootstrap.connected = false
    bootstrap.lastError = adbErrorText(error)
    if (adbFailureNeedsUsbPermission(bootstrap.lastError)) bootstrap.usbAuthorizationPending = true
    ProxyResponse(success = false, error = bootstrap.lastError)
}

private suspend fun runAdbSequence(
    adb: Dadb,
    steps: List<AutoContainerStep>,
    bootstrap: ClusterProxyBootstrap,
    continueAfterFailure: Boolean,
): ProxyResponse {
    val uidResponse = adb.shell("id")
    val observedUid = Regex("uid=(\\d+)").find(uidResponse.output)?.groupValues?.getOrNull(1)
    bootstrap.uid = observedUid
    // connected is true only when id succeeds and reports uid 2000. Output with no uid leaves
    // observedUid null and fails.
    bootstrap.connected = uidResponse.exitCode == 0 && observedUid == "2000"
    if (!bootstrap.connected) {
        return ProxyResponse(false, "UID ADB inesperado na sessão AutoContainer: $observedUid")
    }

    val services = adb.shell("service list")
    if (services.exitCode != 0) {
        return ProxyResponse(false, services.output.trim().ifBlank { "não foi possível consultar os serviços Binder" })
    }
    // Keeps candidates that appear as a numbered entry, such as a line "12 name: [...]", in the
    // service list. Exactly one match is required below.
    val matchingServices = ClusterProxyBootstrap.AUTOCONTAINER_SERVICE_NAMES.filter { candidate ->
        Regex("(?m)^\\s*\\d+\\s+$candidate:").containsMatchIn(services.output)
    }
    val serviceName = matchingServices.singleOrNull()
        ?: return ProxyResponse(
            false,
            if (matchingServices.isEmpty()) "serviço AutoContainer não encontrado"
            else "serviço AutoContainer ambíguo: ${matchingServices.joinToString()}",
        )
    bootstrap.autoContainerServiceName = serviceName

    var firstFailure: ProxyResponse? = null
    var terminalResponse: ProxyResponse? = null
    // With continueAfterFailure false, the loop breaks on the first rejection before its delay.
    // Otherwise every step runs and still waits, whether it failed or not.
    for (step in steps) {
        val command = "service call $serviceName 2 i32 ${BydClusterCommands.SOURCE} i32 ${step.info} s16 null"
        val response = adb.shell(command)
        val accepted = response.exitCode == 0 && bootstrap.isAcceptedBinderReply(response.output)
        if (!accepted) {
            val failure = ProxyResponse(false, "AutoContainer rejeitou info=${step.info}: ${response.output}", response.output)
            if (firstFailure == null) firstFailure = failure
            if (!continueAfterFailure) {
                terminalResponse = failure
                break
            }
        }
        if (step.delayAfterMillis > 0) delay(step.delayAfterMillis)
    }
    // Any failure outranks success even when later steps were accepted. If steps 45, 16 and 35 are
    // all accepted, the payload is 45>16>35.
    return terminalResponse ?: firstFailure ?: ProxyResponse(true, payload = steps.joinToString(">") { it.info.toString() })
}
