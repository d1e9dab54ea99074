package app.branorel.central.platform.update

import app.branorel.central.platform.PlatformTestSupport
import app.branorel.central.platform.PlatformTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateRuntimeTest {
    private val server = PlatformTestSupport.freshPlatform()

    @Test
    fun theUpdateCheckStopsAtTheManifestVerifierAndShowsNoDialog() {
        PlatformTestSupport.registeredPlatform()
        AppUpdateRuntime.onHostResume(PlatformTestSupport.context)
        waitUntil(what = "update check") { AppUpdateRuntime.state.value.status == AppUpdateStatus.FAILED }
        assertTrue("GET device/updates/manifest" in server.requests())
        val state = AppUpdateRuntime.state.value
        assertNull(state.update)
        assertFalse(state.dialogVisible)
        assertEquals("Update manifest JWS must contain three segments", state.error)
    }
}
