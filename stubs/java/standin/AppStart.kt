/*
 * The start command (README, "Start"): runs the app as its host does, under Robolectric on a
 * landscape head-unit screen, and acts as a user would through a list of steps. Not a test: its
 * name is outside surefire's default includes, so only -Dtest=AppStart runs it.
 *
 * The host's part: the stand-ins are started and wired before the launch, the launcher's intent
 * starts the activity, the services the app starts are run, the system's permission screens
 * answer as a user who allows, and time passes as on a device (frames every 16 ms, background
 * threads running alongside).
 *
 * Steps (-Dbranorel.steps, separated by ';'):
 *   tap:TEXT      taps (a touch, down and up) the element showing TEXT or described by it
 *   tick:TEXT     taps the check box beside TEXT (on the same row)
 *   type:TEXT     types TEXT into the focused text field (the first one when none has focus)
 *   back          presses the back key
 *   wait:MS       lets MS milliseconds pass
 *   car:KEY=VALUE sets a reading of the stand-in car (keys in StandInCar)
 *   allow         allows what the app asked the system for (runtime permissions, drawing over
 *                 other apps) and returns to the app, as a user does on those system screens
 *   scan          reads the QR code on the screen and opens its address, as a phone would
 *   gps:KMH       the head unit's GPS reports KMH from now on: a fix each second, moving north
 * After the launch and after each step it writes NN-step.png (the head unit's screen, dialogs
 * included) and NN-step.txt (the visible texts and descriptions) to target/app-start/
 * (-Dbranorel.out); while the cluster display holds windows, NN-step.cluster.png and .cluster.txt
 * beside them show what it shows.
 */
package standin

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWebView
import standin.cluster.ClusterDisplay
import standin.cluster.StandInAdbd
import standin.keystore.AndroidKeyStoreStandIn
import standin.platform.PlatformStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val steps = System.getProperty("branorel.steps").orEmpty()
            .split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        val out = File(System.getProperty("branorel.out") ?: "target/app-start")
        // The stand-ins, started and wired as the head unit's system and the maker's servers are.
        AndroidKeyStoreStandIn.install()
        PlatformStandIn.shared()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, HEAD_UNIT_ANDROID_ID)
        ClusterDisplay.add()
        // The head unit's system WebView, which Robolectric does not report; it loads no page, so a
        // web skin's window stays black and the text files name the page it shows.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = SYSTEM_WEBVIEW_VERSION })
        val adbd = StandInAdbd(0).start()
        System.setProperty("branorel.adbPort", adbd.port().toString())
        adbd.use { StartSession(out).use { session ->
            session.launch()
            steps.forEach(session::step)
        } }
    }

    private companion object {
        const val HEAD_UNIT_ANDROID_ID = "5f2b9c1d7a3e4f60"
        const val SYSTEM_WEBVIEW_VERSION = "120.0.6099.230"
    }
}

/**
 * One run of the app: the launched activity, the services it started, and what the user sees.
 */
class StartSession(private val out: File) : AutoCloseable {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var shot = 0
    /** The activity on screen. */
    var current: Activity? = null
        private set
    private val activities = mutableListOf<Activity>()
    private val services = mutableListOf<android.app.Service>()
    /** The speed the head unit's GPS reports (null: no fixes), where it is and when it last handed a fix. */
    private var gpsKmh: Float? = null
    private var latitude = GPS_START_LATITUDE
    private var lastFixAt = 0L

    init {
        out.deleteRecursively()
        out.mkdirs()
        // Frames come at the display's pace as time passes, not at once whenever asked for.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { activities += activity }
            override fun onActivityResumed(activity: Activity) { current = activity }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) { activities -= activity }
        })
    }

    /** Starts the app from the launcher's intent, as the head unit's launcher does. */
    fun launch() {
        // Android creates the app's content providers when its process starts (WorkManager's start).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach { info ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(type, intent).setup()
        settle(SETTLE_MS)
        record("launch")
    }

    fun step(step: String) {
        val kind = step.substringBefore(':').trim()
        val arg = step.substringAfter(':', "").trim()
        when (kind) {
            "tap" -> tap(arg)
            "tick" -> tick(arg)
            "type" -> type(arg)
            "back" -> back()
            "wait" -> settle(arg.toLong())
            "car" -> car(arg)
            "allow" -> allow()
            "scan" -> scan()
            "gps" -> gps(arg.toFloat())
            else -> error("unknown step: $step")
        }
        if (kind != "wait") settle(SETTLE_MS)
        record(step)
    }

    /** Lets time pass as on a device: the main looper runs frame by frame, background threads alongside. */
    fun settle(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            runStartedServices()
            if (SystemClock.uptimeMillis() - lastFixAt >= GPS_INTERVAL_MS) gpsFix()
            // Compose's snapshot watcher runs on the first test's looper only; each frame here
            // hands state written outside compositions (the runtimes') to the screen, as it does.
            Snapshot.sendApplyNotifications()
            frame()
            Thread.sleep(FRAME_MS)
        }
    }

    /**
     * One frame's time on the main looper. An activity recreated (a language change) gets its
     * window focus once its window is laid out, on a later frame; Robolectric hands it at once
     * and fails on the window not laid out yet, after the activity is already resumed.
     */
    private fun frame() {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
        } catch (e: NullPointerException) {
            if (e.stackTrace.none { it.methodName == "windowFocusChanged" }) throw e
        }
    }

    /** The host runs each service the app starts: created once, then handed every start command. */
    private fun runStartedServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            val service = services.firstOrNull { type.isInstance(it) }
                ?: Robolectric.buildService(type, intent).create().get().also { services += it }
            service.onStartCommand(intent, 0, services.size)
        }
    }

    /** A touch lands on the top-most window: a dialog over the screen takes the touches meant for what it covers. */
    private fun tap(text: String) {
        val (view, node) = showing(text)
        touch(view, node)
    }

    private fun tick(text: String) {
        val (view, label) = showing(text)
        val box = label.parent?.children?.firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            ?: error("no check box beside \"$text\"")
        touch(view, box)
    }

    private fun showing(text: String): Pair<View, SemanticsNode> =
        find { it.texts().any { t -> t == text } }
            ?: find { it.texts().any { t -> t.contains(text, ignoreCase = true) } }
            ?: error("nothing on screen shows \"$text\": ${texts()}")

    private fun touch(view: View, node: SemanticsNode) {
        val at = onScreen(view, node).center
        val top = roots().last()
        val to = windowOffset(top)
        val x = at.x - to[0]
        val y = at.y - to[1]
        val down = SystemClock.uptimeMillis()
        top.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        frame()
        top.dispatchTouchEvent(MotionEvent.obtain(down, down + FRAME_MS, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Where [node] of [view]'s window lies on the head unit's screen. */
    private fun onScreen(view: View, node: SemanticsNode): Rect {
        val inWindow = IntArray(2).also(view::getLocationInWindow)
        val offset = windowOffset(view.rootView)
        return node.boundsInRoot.translate((inWindow[0] + offset[0]).toFloat(), (inWindow[1] + offset[1]).toFloat())
    }

    /** Where a window sits on the screen: the activity's fills it, a smaller one (a dialog) is centred. */
    private fun windowOffset(window: View, screen: View = roots().first()): IntArray =
        if (window === screen) intArrayOf(0, 0)
        else intArrayOf((screen.width - window.width) / 2, (screen.height - window.height) / 2)

    private fun type(text: String) {
        val editable = { n: SemanticsNode -> n.config.getOrNull(SemanticsActions.SetText) != null }
        val (_, node) = find { editable(it) && it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: find(editable) ?: error("no text field on screen")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun back() {
        val top = roots().last()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        }
    }

    private fun car(assignment: String) {
        android.hardware.bydauto.StandInCar.set(assignment.substringBefore('=').trim(), assignment.substringAfter('=').trim())
    }

    private fun gps(kmh: Float) {
        gpsKmh = kmh
        gpsFix()
    }

    /** The location service hands the GPS provider's fix to the app's listeners: speed, accuracy and times set, as a receiver's fix has. */
    private fun gpsFix() {
        val kmh = gpsKmh ?: return
        val now = SystemClock.uptimeMillis()
        if (lastFixAt > 0) latitude += kmh / 3.6 * (now - lastFixAt) / 1000.0 / METRES_PER_DEGREE
        lastFixAt = now
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = this@StartSession.latitude
            longitude = GPS_START_LONGITUDE
            speed = kmh / 3.6f
            accuracy = GPS_ACCURACY_M
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /**
     * The system's side of a permission request: the runtime permissions the app asked for are
     * granted and reported back; a request to draw over other apps (the settings screen it opens)
     * is switched on, and the user comes back to the app.
     */
    private fun allow() {
        val activity = current ?: error("no activity")
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // The system's screen comes over the app, which pauses, and resumes when it closes.
        instrumentation.callActivityOnPause(activity)
        shadowOf(activity).lastRequestedPermission?.let { request ->
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size),
            )
        }
        if (shadowOf(app).nextStartedActivity?.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
            ShadowSettings.setCanDrawOverlays(true)
        }
        instrumentation.callActivityOnResume(activity)
    }

    /**
     * Reads the QR code on the screen and opens its address with an HTTP client, as a phone's
     * browser would. When the whole screen gives no code, the element described as a QR code is
     * read alone, as a phone held close to it would.
     */
    private fun scan() {
        val screen = screenshot()
        val url = try {
            decode(screen, emptyMap())
        } catch (e: NotFoundException) {
            val (view, node) = find { n ->
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.contains("QR", ignoreCase = true) }
            } ?: throw e
            val box = onScreen(view, node)
            val left = box.left.toInt().coerceIn(0, screen.width - 1)
            val top = box.top.toInt().coerceIn(0, screen.height - 1)
            val code = Bitmap.createBitmap(
                screen, left, top,
                box.width.toInt().coerceAtMost(screen.width - left), box.height.toInt().coerceAtMost(screen.height - top),
            )
            decode(code, mapOf(DecodeHintType.PURE_BARCODE to true))
        }
        val status = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code }
        File(out, "%02d-scan.url".format(shot + 1)).writeText("$url\n$status\n")
    }

    private fun decode(image: Bitmap, hints: Map<DecodeHintType, Any>): String {
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        val source = RGBLuminanceSource(image.width, image.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
    }

    /** The head unit's screen, bottom first: the activity's window, then dialogs and overlays. */
    private fun roots(): List<View> = windows().filter { displayOf(it) == Display.DEFAULT_DISPLAY }

    /** What the other displays (the cluster's) hold. */
    private fun clusterRoots(): List<View> = windows().filter { displayOf(it) != Display.DEFAULT_DISPLAY }

    private fun displayOf(window: View): Int = window.display?.displayId ?: Display.DEFAULT_DISPLAY

    /** Every window of the process, on every display. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    }

    /** The top-most element (in the top-most window) that [match] accepts, with its window's view. */
    private fun find(match: (SemanticsNode) -> Boolean): Pair<View, SemanticsNode>? {
        for (root in roots().asReversed()) {
            for (compose in composeViews(root).asReversed()) {
                val node = visibleNodes(compose.semanticsOwner.rootSemanticsNode).lastOrNull(match)
                if (node != null) return compose.view to node
            }
        }
        return null
    }

    private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The pages web views show, by address: what a reader can tell of a page Robolectric does not draw. */
    private fun webPages(view: View): List<String> = when (view) {
        is WebView -> listOfNotNull(view.url?.let { "web page: $it" })
        is ViewGroup -> (0 until view.childCount).flatMap { webPages(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun visibleNodes(node: SemanticsNode): List<SemanticsNode> {
        if (node.config.getOrNull(SemanticsProperties.InvisibleToUser) != null) return emptyList()
        val shown = node.boundsInRoot != Rect.Zero && node.boundsInRoot.width > 0 && node.boundsInRoot.height > 0
        return (if (shown) listOf(node) else emptyList()) + node.children.flatMap(::visibleNodes)
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The texts and descriptions on screen, windows bottom first. */
    fun texts(windows: List<View> = roots()): List<String> = windows.flatMap { root ->
        composeViews(root).flatMap { compose -> visibleNodes(compose.semanticsOwner.rootSemanticsNode).flatMap { it.texts() } } +
            webPages(root)
    }

    /** The screen as the user sees it: the activity's window with the windows over it. */
    private fun screenshot(windows: List<View> = roots()): Bitmap {
        val base = windows.first()
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            canvas.save()
            // A window smaller than the screen (a dialog) sits in its middle.
            if (window !== base) {
                canvas.drawColor(DIM)
                val offset = windowOffset(window, base)
                canvas.translate(offset[0].toFloat(), offset[1].toFloat())
            }
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun record(step: String) {
        shot++
        val name = "%02d-%s".format(shot, step.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').take(40))
        File(out, "$name.png").outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(texts().joinToString("\n", postfix = "\n"))
        val cluster = clusterRoots()
        if (cluster.isNotEmpty()) {
            File(out, "$name.cluster.png").outputStream().use { screenshot(cluster).compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(out, "$name.cluster.txt").writeText(texts(cluster).joinToString("\n", postfix = "\n"))
        }
        println("app-start: $name")
    }

    /**
     * The app is closed as the system ends it: its services and activities destroyed, then the
     * main looper drained, so nothing the app queued is left for a later run in this JVM.
     */
    override fun close() {
        services.forEach { runCatching { it.onDestroy() } }
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        activities.toList().forEach { activity ->
            runCatching {
                if (activity === current) instrumentation.callActivityOnPause(activity)
                instrumentation.callActivityOnStop(activity)
                instrumentation.callActivityOnDestroy(activity)
            }
        }
        repeat((SETTLE_MS / FRAME_MS).toInt()) {
            Snapshot.sendApplyNotifications()
            frame()
        }
    }

    private companion object {
        const val FRAME_MS = 16L
        const val SETTLE_MS = 800L
        const val DIM = 0x99000000.toInt()
        const val GPS_INTERVAL_MS = 1000L
        const val GPS_ACCURACY_M = 5f
        const val GPS_START_LATITUDE = -23.5505
        const val GPS_START_LONGITUDE = -46.6333
        const val METRES_PER_DEGREE = 111_320.0
    }
}
