package app.branorel.central.webskin

import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.activity.compose.setContent
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.branorel.ui.BranoRelDataSource
import com.branorel.ui.BranoRelDialConfig
import com.branorel.ui.BranoRelDriveMode
import com.branorel.ui.BranoRelTelemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Robolectric's WebView, keeping every script sent and reporting a renderer of its own. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
    }

    @Implementation
    fun getWebViewRenderProcess(): WebViewRenderProcess? =
        if (isolated) object : WebViewRenderProcess() { override fun terminate() = true } else null

    companion object {
        var isolated = true
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingWebView::class])
class WebSkinDashboardTest {
    private var telemetry by mutableStateOf(
        BranoRelTelemetry(speedKmh = 50f, rpm = 3000f, engineLoad = 0.2f, powerKw = 20f, gear = "D", source = BranoRelDataSource.VEHICLE),
    )
    private var fellBack = false
    private lateinit var activity: ComponentActivity

    /**
     * Composes the host in a new activity as the cluster screen does, on the main thread's own
     * dispatcher, with a fresh process as far as the WebView checks go.
     */
    private fun show(webViewVersion: String, isolatedRenderer: Boolean = true) {
        WebSkinRuntimeGuard.resetForTest()
        RecordingWebView.isolated = isolatedRenderer
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = webViewVersion })
        fellBack = false
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        WebSkinAvailability.refresh(activity)
        activity.setContent {
            WebSkinDashboard("basico", telemetry, BranoRelDialConfig(), BranoRelDriveMode.ECO, Modifier.fillMaxSize()) {
                SideEffect { fellBack = true }
            }
        }
    }

    /** Lets the main looper (and its clock) run in 16 ms steps until [condition] holds. */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    private fun findWebView(view: View = activity.window.decorView): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // One test: Compose's main-thread dispatcher outlives a Robolectric test, so a second test in
    // this JVM would compose without frames.
    @Test
    fun hostServesTheSkinPacesFramesAndFallsBackWithoutAUsableWebView() {
        // A WebView older than 74: the Compose panel, and the reason kept.
        show("73.0.1")
        idleUntil("the Compose panel") { fellBack }
        assertEquals("WebView 73 abaixo do mínimo 74", WebSkinRuntimeGuard.getPlatformBlockReason())
        assertEquals(null, findWebView())

        // A renderer inside the app's process: refused once the page is there.
        show("120.0.6099.43", isolatedRenderer = false)
        idleUntil("the skin's WebView") { findWebView() != null }
        val inProcess = findWebView()!!
        Shadow.extract<RecordingWebView>(inProcess).webViewClient.onPageFinished(inProcess, WebSkinContract.ORIGIN + "skins/basico/index.html")
        idleUntil("the Compose panel") { fellBack }
        assertEquals("renderer no processo do app", WebSkinRuntimeGuard.getPlatformBlockReason())
        assertTrue(Shadow.extract<RecordingWebView>(inProcess).scripts.isEmpty())

        show("120.0.6099.43")
        idleUntil("the skin's WebView") { findWebView() != null }
        val view = findWebView()!!
        val shadow = Shadow.extract<RecordingWebView>(view)
        val entryUrl = WebSkinContract.ORIGIN + "skins/basico/index.html"
        assertEquals(entryUrl, shadow.lastLoadedUrl)

        // The asset resolver serves the skin's own files with its headers, and nothing else.
        val client = shadow.webViewClient
        val page = client.shouldInterceptRequest(view, request(entryUrl))!!
        assertEquals(200 to "text/html", page.statusCode to page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("skin.js"))
        assertEquals(WebSkinContract.CONTENT_SECURITY_POLICY, page.responseHeaders["Content-Security-Policy"])
        assertEquals("no-store", page.responseHeaders["Cache-Control"])
        assertEquals(404, client.shouldInterceptRequest(view, request(WebSkinContract.ORIGIN + "skins/neon/index.html"))!!.statusCode)
        assertEquals(404, client.shouldInterceptRequest(view, request("https://example.com/x.js"))!!.statusCode)
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/")))

        // Nothing is sent before the page from the skins origin has loaded.
        assertTrue(shadow.scripts.isEmpty())
        client.onPageFinished(view, entryUrl)
        idleUntil("config, enter and a frame") { shadow.scripts.size >= 3 }
        val (config, enter, frame) = shadow.scripts.map { it.first }
        assertTrue(config, config.startsWith("window.EVS_HOST&&window.EVS_HOST.config({\"type\":\"config\""))
        assertTrue(config, config.contains("\"viewport\":{\"width\":"))
        assertEquals("window.EVS_HOST&&window.EVS_HOST.lifecycle(\"enter\");", enter)
        assertTrue(frame, frame.contains("\"seq\":0") && frame.contains("\"speed\":{\"value\":50.0"))
        assertEquals(0f, view.alpha)

        // While that frame is in flight, new telemetry waits, however long.
        telemetry = telemetry.copy(speedKmh = 80f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(3, shadow.scripts.size)
        // The page answering the frame frees the slot, and the change goes out next.
        shadow.scripts[1].second!!.onReceiveValue(null)
        shadow.scripts[2].second!!.onReceiveValue(null)
        idleUntil("the next frame") { shadow.scripts.size >= 4 }
        val next = shadow.scripts[3].first
        assertTrue(next, next.contains("\"seq\":1") && next.contains("\"speed\":{\"value\":80.0"))
        assertEquals(1f, view.alpha)
    }
}
