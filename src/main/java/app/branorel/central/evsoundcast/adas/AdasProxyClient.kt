/*
 * Reads the ADAS pane's original value through the shell-side AdasProxyDaemon. The daemon's Binder
 * is looked up in the ServiceManager; when it is not there yet the daemon is launched over the
 * car's ADB (app_process with this APK as class path, as the shell user) and the client waits for
 * its ready broadcast before looking again. Any failure comes back as a failed Result, which the
 * coordinator treats as an unavailable probe.
 */
package app.branorel.central.evsoundcast.adas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.Parcel
import androidx.core.content.ContextCompat
import app.branorel.central.evsoundcast.transport.ClusterProxyBootstrap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class AdasProxyClient(
    context: Context,
    private val proxy: ClusterProxyBootstrap,
) {
    private val app = context.applicationContext

    suspend fun readOriginalValue(): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val binder = service() ?: launchDaemon() ?: error("proxy ADAS indisponível")
            readInt(binder, AdasProxyContract.ADAS_PANE_PROPERTY)
        }
    }

    private fun service(): IBinder? =
        Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, AdasProxyContract.SERVICE_NAME) as IBinder?

    private suspend fun launchDaemon(): IBinder? {
        val ready = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ready.complete(Unit)
            }
        }
        ContextCompat.registerReceiver(
            app, receiver, IntentFilter(AdasProxyContract.READY_ACTION), ContextCompat.RECEIVER_EXPORTED,
        )
        try {
            val launch = "CLASSPATH=${app.applicationInfo.sourceDir} nohup app_process /system/bin " +
                "${AdasProxyDaemon::class.java.name} >/dev/null 2>&1 &"
            val response = proxy.openAdb(LAUNCH_TIMEOUT_MILLIS).use { it.shell(launch) }
            check(response.exitCode == 0) { "proxy ADAS não iniciou: ${response.allOutput.trim()}" }
            withTimeoutOrNull(READY_TIMEOUT_MILLIS) { ready.await() }
        } finally {
            app.unregisterReceiver(receiver)
        }
        return service()
    }

    private fun readInt(binder: IBinder, property: Int): Int {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(AdasProxyContract.INTERFACE_DESCRIPTOR)
            data.writeInt(property)
            binder.transact(AdasProxyContract.TRANSACTION_GET_INT, data, reply, 0)
            reply.readException()
            return reply.readInt()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    private companion object {
        const val LAUNCH_TIMEOUT_MILLIS = 8000
        const val READY_TIMEOUT_MILLIS = 5000L
    }
}
