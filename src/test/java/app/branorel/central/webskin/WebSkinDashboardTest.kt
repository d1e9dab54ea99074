package app.branorel.central.webskin

import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.branorel.ui.BranoRelDataSource
import com.branorel.ui.BranoRelDialConfig
import com.branorel.ui.BranoRelDriveMode
import com.branorel.ui.BranoRelTelemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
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
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private var telemetry by mutableStateOf(BranoRelTelemetry(speedKmh = 50f, rpm = 3000f, engineLoad = 0.2f, powerKw = 20f, gear = "D", source = BranoRelDataSource.VEHICLE))

    @Before
    fun setUp() {
        WebSkinRuntimeGuard.resetForTest()
        RecordingWebView.isolated = true
        WebSkinAvailability.refresh(rule.activity)
    }

    private fun webViewPackage(version: String) =
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = version })

    private fun show() = rule.setContent {
        WebSkinDashboard("basico", telemetry, BranoRelDialConfig(), BranoRelDriveMode.ECO, Modifier.fillMaxSize()) {
            Text("painel compose")
        }
    }

    private fun findWebView(view: View = rule.activity.window.decorView): WebView? = when (view) {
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

    @Test
    fun hostServesTheSkinAndSendsConfigEnterAndFramesOneAtATime() {
        webViewPackage("120.0.6099.43")
        show()
        rule.waitUntil(5_000) { findWebView() != null }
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
        rule.runOnUiThread { client.onPageFinished(view, entryUrl) }
        // The page-ready callback's state change reaches the composition.
        Snapshot.sendApplyNotifications()
        rule.waitUntil(5_000) { shadow.scripts.size >= 3 }
        val (config, enter, frame) = shadow.scripts.map { it.first }
        assertTrue(config, config.startsWith("window.EVS_HOST&&window.EVS_HOST.config({\"type\":\"config\""))
        assertTrue(config, config.contains("\"viewport\":{\"width\":"))
        assertEquals("window.EVS_HOST&&window.EVS_HOST.lifecycle(\"enter\");", enter)
        assertTrue(frame, frame.contains("\"seq\":0") && frame.contains("\"speed\":{\"value\":50.0"))
        assertEquals(0f, view.alpha)

        // While that frame is in flight, new telemetry waits.
        telemetry = telemetry.copy(speedKmh = 80f)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        assertEquals(3, shadow.scripts.size)
        // The page answering the frame frees the slot, and the change goes out next.
        rule.runOnUiThread {
            shadow.scripts[1].second!!.onReceiveValue(null)
            shadow.scripts[2].second!!.onReceiveValue(null)
        }
        rule.waitUntil(5_000) { shadow.scripts.size >= 4 }
        val next = shadow.scripts[3].first
        assertTrue(next, next.contains("\"seq\":1") && next.contains("\"speed\":{\"value\":80.0"))
        rule.waitForIdle()
        assertEquals(1f, view.alpha)
    }

    @Test
    fun withoutAUsableWebViewTheComposePanelTakesOverAndSaysWhy() {
        webViewPackage("73.0.1")
        show()
        rule.waitUntil(5_000) { rule.onAllNodesWithTextExists("painel compose") }
        assertEquals("WebView 73 abaixo do mínimo 74", WebSkinRuntimeGuard.getPlatformBlockReason())
    }

    @Test
    fun aRendererInsideTheAppProcessIsRefused() {
        webViewPackage("120.0.6099.43")
        RecordingWebView.isolated = false
        show()
        rule.waitUntil(5_000) { findWebView() != null }
        val view = findWebView()!!
        rule.runOnUiThread { Shadow.extract<RecordingWebView>(view).webViewClient.onPageFinished(view, WebSkinContract.ORIGIN + "skins/basico/index.html") }
        Snapshot.sendApplyNotifications()
        rule.waitUntil(5_000) { rule.onAllNodesWithTextExists("painel compose") }
        assertEquals("renderer no processo do app", WebSkinRuntimeGuard.getPlatformBlockReason())
        assertTrue(Shadow.extract<RecordingWebView>(view).scripts.isEmpty())
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String) =
        runCatching { onNodeWithText(text).assertExists() }.isSuccess
}
