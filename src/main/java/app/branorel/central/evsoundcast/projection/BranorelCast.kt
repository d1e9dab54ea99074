/*
 * Gives out one shared BranorelCastManager, built on first request.
 */
package app.branorel.central.evsoundcast.projection

import android.content.Context
import java.util.concurrent.atomic.AtomicReference

/** Ponto de acesso ao gerenciador único do cluster. */
object BranorelCast {
    private val ref = AtomicReference<BranorelCastManager>()

    /**
     * updateAndGet keeps the first manager stored; later calls return it unchanged.
     */
    fun get(context: Context): BranorelCastManager = ref.updateAndGet { it ?: BranorelCastManager(context) }
}
