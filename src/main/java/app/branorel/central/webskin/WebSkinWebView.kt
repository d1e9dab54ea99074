/*
 * Builds WebViews that show skins only from packaged assets, and tears them down again. Each call
 * to create first runs a one-time process setup: content debugging off, web storage wiped, and
 * every service worker request answered with 404. It then installs WebSkinDevOverride, applies the
 * settings and attaches three clients. SkinClient answers every request itself: a URL that
 * WebSkinAssetResolver maps for the skin becomes a 200 response streamed from WebSkinCatalog, and
 * any other URL gets an empty 404. release swaps in inert clients before destroying the view, so
 * late callbacks never reach the skin's callbacks.
 */
package app.branorel.central.webskin

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient

import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Criação e liberação das WebViews das skins, com rede, armazenamento,
 * arquivos, zoom, rolagem, foco e diálogos de JavaScript desligados.
 * Os recursos são servidos apenas pelo [WebSkinAssetResolver].
 */
internal object WebSkinWebView {
    private const val TAG = "BRANOREL_WEB_SKIN"

    /**
     * An existing block in the guard is returned without querying the WebView package. Otherwise
     * the guard judges the current version name, which is null if the lookup fails. Any reason
     * found is stored through blockPlatform, so later calls return it from the first line.
     */
    fun platformBlockReason(): String? {
        WebSkinRuntimeGuard.getPlatformBlockReason()?.let { return it }
        val webViewPackage = runCatching { WebView.getCurrentWebViewPackage() }.getOrNull()
        val reason = WebSkinRuntimeGuard.webViewVersionBlockReason(webViewPackage?.versionName)
        Log.i(TAG, "WebView ${webViewPackage?.packageName} ${webViewPackage?.versionName}: ${reason ?: "aceito"}")
        reason?.let(WebSkinRuntimeGuard::blockPlatform)
        return reason
    }

    /**
     * @param onPageReady chamado quando uma página da origem das skins
     *  termina de carregar.
     * @param onRendererGone chamado se o processo do renderer encerrar.
     */
    fun create(
        context: Context,
        skinId: String,
        onPageReady: (WebView) -> Unit,
        onRendererGone: (WebView) -> Unit,
    ): WebView {
        // Runs once per process; later create calls return at the compare-and-set inside.
        configureProcessOnce()
        WebSkinDevOverride.install(context)
        return WebView(context).apply {
            setBackgroundColor(Color.BLACK)
            // Sem foco e sem barras ou efeito de rolagem.
            isFocusable = false
            isFocusableInTouchMode = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER

            settings.apply {
                // JavaScript is the one capability left on, and the Content-Security-Policy from
                // securityHeaders limits scripts to the skin origin itself.
                setJavaScriptEnabled(true)
                // Requests still go through shouldInterceptRequest, which supplies all content, so
                // nothing is fetched from the network.
                blockNetworkLoads = true
                domStorageEnabled = false
                databaseEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                safeBrowsingEnabled = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                mediaPlaybackRequiresUserGesture = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_NO_CACHE
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                loadWithOverviewMode = false
                useWideViewPort = false
                // Fixed at 100 so the system font scale does not resize skin text.
                textZoom = 100
            }
            // The client keeps the application context, not the context passed in, and uses it to
            // open assets.
            webViewClient = SkinClient(context.applicationContext, skinId, onPageReady, onRendererGone)
            webChromeClient = SkinChromeClient
            webViewRenderProcessClient = UnresponsiveRendererClient
        }
    }

    /** Indica se a WebView tem um processo de renderer próprio. */
    fun hasIsolatedRenderer(view: WebView): Boolean = view.webViewRenderProcess != null

    /**
     * Pausa a WebView, troca os clients por neutros, remove-a do pai e a
     * destrói.
     */
    fun release(view: WebView) {
        // The view is paused and loading stopped first. Inert clients then replace the live ones,
        // so nothing reaches onPageReady or onRendererGone for a skin being released. The view is
        // detached from its parent and only then destroyed.
        view.onPause()
        view.stopLoading()
        view.webViewClient = ReleasedClient
        view.webChromeClient = null
        view.webViewRenderProcessClient = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    /**
     * Shared by every create call on any thread; it goes from false to true once and never back.
     */
    private val processConfigured = AtomicBoolean(false)

    private fun configureProcessOnce() {
        // compareAndSet lets exactly one caller continue, even when create runs concurrently.
        if (!processConfigured.compareAndSet(false, true)) return
        // Depuração remota sempre desligada.
        WebView.setWebContentsDebuggingEnabled(false)
        // Apaga os dados de armazenamento web gravados anteriormente.
        WebStorage.getInstance().deleteAllData()
        // Toda requisição de service worker recebe 404.
        runCatching {
            // Any failure here is only logged and creation goes on. The flag is already set, so
            // the setup is not retried.
            ServiceWorkerController.getInstance().apply {
                setServiceWorkerClient(object : ServiceWorkerClient() {
                    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse =
                        notFound()
                })
                serviceWorkerWebSettings.apply {
                    blockNetworkLoads = true
                    allowFileAccess = false
                    allowContentAccess = false
                    cacheMode = WebSettings.LOAD_NO_CACHE
                }
            }
        }.onFailure { Log.w(TAG, "service worker não configurado", it) }
    }

    private class SkinClient(
        private val appContext: Context,
        private val skinId: String,
        private val onPageReady: (WebView) -> Unit,
        private val onRendererGone: (WebView) -> Unit,
    ) : WebViewClient() {

        /**
         * Unmapped URLs and assets that fail to open both end in notFound. The method never
         * returns null, so WebView never loads a request on its own.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse {
            // The resolver receives the full URL string together with the skin id; null means no
            // asset, which gives a 404.
            val asset = WebSkinAssetResolver.resolve(request.url.toString(), skinId)
                ?: return notFound()
            // runCatching covers WebSkinCatalog.open or the response constructor throwing, which
            // turns the result into a 404.
            return runCatching {
                WebResourceResponse(
                    asset.mimeType,
                    // Binário não recebe charset.
                    if (asset.isText) "utf-8" else null,
                    200,
                    "OK",
                    securityHeaders(),
                    WebSkinCatalog.open(appContext, asset.path),
                )
            }.getOrElse { notFound() }
        }

        /**
         * Every navigation the page attempts is cancelled, so the page stays where it was loaded.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean = true

        override fun onPageFinished(view: WebView, url: String?) {
            // Only URLs under the skin origin count; a null URL or one from any other origin does
            // not call onPageReady.
            if (url?.startsWith(WebSkinContract.ORIGIN) == true) onPageReady(view)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Retornar true evita que a morte do renderer derrube o app.
            Log.w(TAG, "renderer da skin $skinId encerrado (crash=${detail.didCrash()})")
            // Called for crashes and for kills alike; didCrash only changes the log line.
            onRendererGone(view)
            return true
        }
    }

    /** Client neutro que a view recebe na destruição — não serve requisição. */
    private object ReleasedClient : WebViewClient() {
        /**
         * Serves nothing, cancels every navigation and absorbs renderer death without calling back
         * into a released skin.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) = notFound()
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail) = true
    }

    private object SkinChromeClient : WebChromeClient() {
        /**
         * Returning true consumes console messages, so page logs are dropped.
         */
        override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
        /**
         * cancel settles each dialog as dismissed, and returning true means no dialog is shown.
         */
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult) =
            true.also { result.cancel() }
        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult) =
            true.also { result.cancel() }
        override fun onJsPrompt(
            view: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult,
        ) = true.also { result.cancel() }
    }

    private object UnresponsiveRendererClient : WebViewRenderProcessClient() {
        /**
         * Renderer may be null, in which case nothing is terminated and only the warning is
         * logged.
         */
        override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
            Log.w(TAG, "renderer da skin sem resposta; encerrando")
            // Killing the renderer ends in onRenderProcessGone on SkinClient, which hands the view
            // to onRendererGone.
            renderer?.terminate()
        }

        /**
         * Nothing to undo once the renderer responds again.
         */
        override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) {
        }
    }

    /**
     * Content may come only from the skin's own origin; inline styles and data: images are
     * allowed, while connections, frames, workers, forms and media are refused. A new map is built
     * for each response.
     */
    private fun securityHeaders() = mapOf(
        "Content-Security-Policy" to
            "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
            "img-src 'self' data:; font-src 'self'; media-src 'none'; connect-src 'none'; " +
            "frame-src 'none'; worker-src 'none'; manifest-src 'none'; object-src 'none'; " +
            "base-uri 'none'; form-action 'none'",
        "X-Content-Type-Options" to "nosniff",
        "Cache-Control" to "no-store",
    )

    /**
     * Empty-bodied 404 carrying the same security headers. It is shared by SkinClient,
     * ReleasedClient and the service worker client.
     */
    private fun notFound() = WebResourceResponse(
        "text/plain",
        "utf-8",
        404,
        "Not Found",
        securityHeaders(),
        ByteArrayInputStream(ByteArray(0)),
    )

}
