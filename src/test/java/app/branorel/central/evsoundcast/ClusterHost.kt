package app.branorel.central.evsoundcast

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.cluster.StandInAdbd

/**
 * Test helper playing the head unit's host for the cluster jobs: the adbd stand-in on a free port,
 * the services the app starts run as Android would (one instance, every start command), and the
 * main looper kept turning while a job runs on another thread.
 */
class ClusterHost(private val app: Application) : AutoCloseable {
    val adbd: StandInAdbd = StandInAdbd(0).start()
    val services = mutableListOf<Service>()
    val intents = mutableListOf<Intent>()

    init {
        System.setProperty("branorel.adbPort", adbd.port().toString())
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    /** Runs job off the main thread, serving started services and the main looper until it ends. */
    fun <T> run(beforeCommand: (Intent) -> Unit = {}, job: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { job() } }
        while (!result.isDone) step(beforeCommand)
        step(beforeCommand)
        return result.get()
    }

    /** Lets time pass on the main looper (e.g. the service's boot settle delay). */
    fun pass(millis: Long) {
        repeat((millis / 50).toInt()) { step() }
    }

    private fun step(beforeCommand: (Intent) -> Unit = {}) {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            intents += intent
            beforeCommand(intent)
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val service = services.firstOrNull { type.isInstance(it) }
                ?: Robolectric.buildService(type, intent).create().get().also { services += it }
            service.onStartCommand(intent, 0, intents.size)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    /** The windows on a display. */
    fun windows(displayId: Int): List<View> {
        val display = app.getSystemService(android.hardware.display.DisplayManager::class.java)!!.getDisplay(displayId)
        val windowManager = app.createDisplayContext(display).getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
    }

    override fun close() {
        services.forEach { it.onDestroy() }
        shadowOf(Looper.getMainLooper()).idle()
        adbd.close()
        System.clearProperty("branorel.adbPort")
    }

    companion object {
        /** The texts and descriptions a Compose window shows. */
        fun shown(view: View): String {
            val root = (view as? ViewGroup)?.let { (0 until it.childCount).map(it::getChildAt) }
                ?.firstOrNull { it is ViewRootForTest } as? ViewRootForTest ?: return ""
            val out = StringBuilder()
            fun visit(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out.append(it).append(" | ") }
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.append(it.text).append(" | ") }
                node.children.forEach(::visit)
            }
            visit(root.semanticsOwner.unmergedRootSemanticsNode)
            return out.toString()
        }
    }
}
