package app.branorel.central.platform

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.keystore.AndroidKeyStoreStandIn
import standin.platform.PlatformStandIn

/** Test set-up: the stand-in server and key store, and a fresh platform runtime per test. */
internal object PlatformTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun freshPlatform(): PlatformStandIn {
        ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.install()
        val server = PlatformStandIn.shared()
        server.reset()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2b9c1d7a3e4f60")
        // CentralPlatform keeps one instance per process; each test gets a new app and device.
        CentralPlatform::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return server
    }

    /** Waits for a condition that background work makes true, letting the main looper run. */
    fun waitUntil(timeoutMillis: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(25)
        }
    }

    /** Opens a QR code's address as the person's phone would, after signing in. */
    fun openOnPhone(url: String): Int =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code }

    /** Registers this device the way PlatformRuntime does, for tests of the layers below it. */
    fun registeredPlatform(): CentralPlatform {
        val platform = CentralPlatform.create(context)
        kotlinx.coroutines.runBlocking {
            val challenge = platform.api.createEnrollmentChallenge("")
            platform.api.register(platform.registrationRequests.create("", "Test head unit", "0.3.2", challenge))
        }
        return platform
    }

    fun count(requests: List<String>, route: String) = requests.count { it == route }
}
