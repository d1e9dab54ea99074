/*
 * Runs as a standalone process started as the shell user, gets a system Context through
 * reflection, and publishes a binder under a fixed service name so the app package can read
 * integer vehicle properties. main prepares the main looper, registers ReaderBinder, broadcasts a
 * ready intent to the app, then blocks in the loop while transactions are served. ReaderBinder
 * answers the interface query, refuses every caller whose UID is not the app's, and dispatches
 * ping and property reads. Property reads create the device object on first use and keep it, with
 * the reflected value field, for later calls.
 */
package app.branorel.central.evsoundcast.adas

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import java.lang.reflect.Field

object AdasProxyDaemon {
    private const val APP_PACKAGE = "app.branorel.central"
    private const val SHELL_UID = 2000
    private const val SERVICE_NAME = "branorel_adas_proxy"
    private const val INTERFACE_DESCRIPTOR = "app.branorel.central.cluster.IAdasProxy"
    private const val TRANSACTION_PING = 1
    private const val TRANSACTION_GET_INT = 2
    /**
     * Written as the third int of the ping reply, after the daemon's UID and PID.
     */
    private const val PROTOCOL_VERSION = 2

    @JvmStatic
    fun main(args: Array<String>) {
        // Only runs when launched from the adb shell user.
        if (android.os.Process.myUid() != SHELL_UID) return
        val systemContext = acquireSystemContext() ?: return
        // The final Looper.loop never returns, which keeps the process and its registered binder
        // alive.
        Looper.prepareMainLooper()
        // If registration fails, main returns without broadcasting, so the app is never told the
        // service is ready.
        if (!registerService(ReaderBinder(systemContext))) return
        val ready = Intent(AdasProxyContract.READY_ACTION).setPackage(APP_PACKAGE)
        systemContext.sendBroadcast(ready)
        Looper.loop()
    }

    /**
     * Looks up the two-argument addService first and falls back to the four-argument overload,
     * passing false and 0 for the extra arguments. Any reflection or invoke failure yields false
     * instead of throwing.
     */
    private fun registerService(binder: IBinder): Boolean = runCatching {
        val serviceManager = Class.forName("android.os.ServiceManager")
        val add = runCatching {
            serviceManager.getDeclaredMethod(
                "addService",
                String::class.java,
                IBinder::class.java,
            )
        }.getOrElse {
            serviceManager.getDeclaredMethod(
                "addService",
                String::class.java,
                IBinder::class.java,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
        }.apply { isAccessible = true }
        if (add.parameterTypes.size == 2) {
            add.invoke(null, SERVICE_NAME, binder)
        } else {
            add.invoke(null, SERVICE_NAME, binder, false, 0)
        }
    }.isSuccess

    /**
     * Any failure yields null, which makes main exit before the looper is prepared.
     */
    private fun acquireSystemContext(): Context? = runCatching {
        val activityThread = Class.forName("android.app.ActivityThread")
        val systemMain = activityThread.getMethod("systemMain").invoke(null)
        activityThread.getMethod("getSystemContext").invoke(systemMain) as Context
    }.getOrNull()

    private class ReaderBinder(
        private val systemContext: Context,
    ) : Binder() {
        // getApplicationInfo throws if the app package is absent, so construction fails and main
        // ends.
        private val appUid = systemContext.packageManager
            .getApplicationInfo(APP_PACKAGE, 0).uid
        // Both are filled on first use, by readProperty and extractInt, and reused on later calls.
        private var device: Any? = null
        private var valueField: Field? = null

        init {
            attachInterface(null, INTERFACE_DESCRIPTOR)
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The interface query is answered before the UID check, so any caller can read the
            // descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(INTERFACE_DESCRIPTOR)
                return true
            }
            // The refusal is written into the reply and true is returned, so the caller receives
            // the exception.
            if (Binder.getCallingUid() != appUid) {
                reply?.writeException(SecurityException("caller not BranoRel"))
                return true
            }
            // Checked outside runCatching, so a wrong descriptor is not turned into the exception
            // reply below.
            data.enforceInterface(INTERFACE_DESCRIPTOR)
            return runCatching {
                when (code) {
                    TRANSACTION_PING -> {
                        reply?.writeNoException()
                        reply?.writeInt(android.os.Process.myUid())
                        reply?.writeInt(android.os.Process.myPid())
                        reply?.writeInt(PROTOCOL_VERSION)
                        true
                    }
                    TRANSACTION_GET_INT -> {
                        val property = data.readInt()
                        // A disallowed property makes require throw, which getOrElse turns into an
                        // exception reply.
                        require(AdasProxyContract.isAllowedProperty(property))
                        reply?.writeNoException()
                        reply?.writeInt(readProperty(property))
                        true
                    }
                    else -> super.onTransact(code, data, reply, flags)
                }
            }.getOrElse {
                // Only the exception's class name is sent back, never its message.
                reply?.writeException(IllegalStateException(it::class.java.name))
                true
            }
        }

        private fun readProperty(property: Int): Int {
            val target = device ?: initializeDevice().also { device = it }
            // Each public method named get is tried in order; a mismatched or throwing overload is
            // skipped, and the first value extractInt can read is returned.
            for (method in target.javaClass.methods.filter { it.name == "get" }) {
                runCatching {
                    val value = when {
                        method.parameterTypes.contentEquals(
                            arrayOf(IntArray::class.java, Class::class.java),
                        ) -> method.invoke(target, intArrayOf(property), Int::class.java)
                        method.parameterTypes.contentEquals(
                            arrayOf(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType),
                        ) -> method.invoke(target, property, 0)
                        method.parameterTypes.contentEquals(
                            arrayOf(Int::class.javaPrimitiveType),
                        ) -> method.invoke(target, property)
                        else -> null
                    }
                    extractInt(value)?.let { return it }
                }
            }
            // Reached when no getter gave a readable value; onTransact turns this into an
            // exception reply.
            error("unsupported ADAS getter result")
        }

        // A Number converts directly, an array uses its first element, and any other object is
        // read through its public intValue field. Example: Integer 7 gives 7, an empty array gives
        // null.
        private fun extractInt(result: Any?): Int? {
            if (result is Number) return result.toInt()
            var value = result
            if (value?.javaClass?.isArray == true) {
                if (java.lang.reflect.Array.getLength(value) == 0) return null
                value = java.lang.reflect.Array.get(value, 0)
            }
            value ?: return null
            // The field is taken from the class of the first object read and then reused for all
            // later objects.
            val field = valueField ?: value.javaClass.getField("intValue").also { valueField = it }
            return field.getInt(value)
        }

        // Uses the app's package context with its code when it can be created, otherwise the
        // system context. A null instance from getInstance is an error.
        private fun initializeDevice(): Any {
            val context = runCatching {
                systemContext.createPackageContext(
                    APP_PACKAGE,
                    Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY,
                )
            }.getOrDefault(systemContext)
            return Class.forName("android.hardware.bydauto.instrument.BYDAutoInstrumentDevice")
                .getMethod("getInstance", Context::class.java)
                .invoke(null, context) ?: error("BYDAutoInstrumentDevice unavailable")
        }
    }
}
