/*
 * Reads the incremental build version by reflection on SystemProperties, and returns null when the
 * value is blank or the lookup fails.
 */
package app.branorel.central.evsoundcast.capability

class BydFirmwareDetector {
    fun version(): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, "ro.build.version.incremental", "")
            ?.toString()
            ?.takeIf { it.isNotBlank() }
    }.getOrNull()
}
