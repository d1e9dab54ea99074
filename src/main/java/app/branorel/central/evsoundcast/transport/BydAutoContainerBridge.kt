/*
 * Wraps the proxy so each cluster operation sends a fixed step sequence through sendSequence.
 * Materializing stops at the first rejected step, while restoring keeps going so later steps still
 * run. The last command and response are kept as readable text for inspection.
 */
package app.branorel.central.evsoundcast.transport

import android.util.Log

/** Materializa a projeção no AutoContainer do BYD. */
class BydAutoContainerBridge(
    private val proxy: ClusterProxyBootstrap,
) {
    var lastCommand: String? = null
        private set
    var lastResponse: String? = null
        private set

    suspend fun materializeProjection(): ProxyResponse =
        sendSequence("materialize", BydClusterSequences.MATERIALIZE, continueAfterFailure = false)

    suspend fun activateProjection(): ProxyResponse = materializeProjection()

    suspend fun restoreOriginalCluster(): ProxyResponse =
        sendSequence("restore", BydClusterSequences.RESTORE, continueAfterFailure = true)

    private suspend fun sendSequence(
        operation: String,
        steps: List<AutoContainerStep>,
        continueAfterFailure: Boolean,
    ): ProxyResponse {
        // The info values are joined the same way as the proxy's success payload, so materializing
        // records materialize:45>16>35.
        val commandText = steps.joinToString(">") { it.info.toString() }
        lastCommand = "$operation:$commandText"
        Log.i("BRANOREL_CLUSTER_BYD", "operação=$operation sequência=$commandText")
        val response = proxy.sendAutoContainerSequence(steps, continueAfterFailure)
        // Holds the payload on success or the error text on failure.
        lastResponse = if (response.success) response.payload else response.error
        Log.i("BRANOREL_CLUSTER_BYD", "resposta=$lastResponse sucesso=${response.success}")
        return response
    }
}
