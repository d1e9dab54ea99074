/*
 * Paces frames so only one is in flight at a time, with a short interval after changes and a
 * heartbeat otherwise. Call markChanged on new data, poll delayBeforeNextFrame, then call
 * onFrameSent and later onFrameDelivered.
 */
package app.branorel.central.webskin

class WebSkinFrameScheduler(
    private val minIntervalMillis: Long = WebSkinContract.MIN_FRAME_INTERVAL_MILLIS,
    private val heartbeatMillis: Long = WebSkinContract.HEARTBEAT_MILLIS,
) {
    var inFlight: Boolean = false
        private set
    private var lastSentAtMillis: Long? = null
    private var changed: Boolean = false

    init {
        require(minIntervalMillis in 0..heartbeatMillis)
    }

    fun markChanged() {
        changed = true
    }

    fun delayBeforeNextFrame(nowMillis: Long): Long? {
        if (inFlight) return null
        val last = lastSentAtMillis ?: return 0L
        val targetInterval = if (changed) minIntervalMillis else heartbeatMillis
        // With changes, last send at 100 and now 110 gives 16 - 10 = 6 ms; a backward clock counts
        // as zero elapsed.
        return (targetInterval - (nowMillis - last).coerceAtLeast(0L)).coerceAtLeast(0L)
    }

    fun onFrameSent(nowMillis: Long) {
        lastSentAtMillis = nowMillis
        changed = false
        inFlight = true
    }

    fun onFrameDelivered() {
        inFlight = false
    }
}
