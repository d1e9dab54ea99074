/*
 * Collects usage events and location samples that pass MonitoringContract and hands them in
 * batches to the sink the platform runtime binds (the device/monitoring upload). Anything that
 * does not fit the contract is dropped on entry. Items wait in memory while no sink is bound or
 * an upload fails; only the newest MAX_QUEUED of each kind are kept. start begins the location
 * source and a periodic sample-and-flush loop; each accepted event also asks for a flush.
 */
package app.branorel.central.monitoring

import android.content.Context
import app.branorel.central.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object UsageMonitor {
    private const val FLUSH_INTERVAL_MS = 60_000L
    private const val MAX_QUEUED = 200
    private const val MAX_BATCH = 50

    private val lock = Any()
    private val events = ArrayDeque<MonitoringEvent>()
    private val samples = ArrayDeque<MonitoringSample>()
    private val flushMutex = Mutex()

    @Volatile
    private var sink: (suspend (MonitoringBatch) -> Unit)? = null
    private var scope: CoroutineScope? = null

    /** Null unbinds: items are kept until a sink is bound again. */
    fun bind(sink: (suspend (MonitoringBatch) -> Unit)?) {
        this.sink = sink
        if (sink != null) flushSoon()
    }

    fun start(context: Context) {
        synchronized(lock) {
            if (scope != null) return
            ConnectivityLocation.start(context)
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { started ->
                started.launch {
                    while (isActive) {
                        delay(FLUSH_INTERVAL_MS)
                        sampleLocation()
                        flush()
                    }
                }
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            scope?.cancel()
            scope = null
        }
        ConnectivityLocation.stop()
    }

    fun event(name: String, attributes: Map<String, String> = emptyMap()) {
        val accepted = MonitoringContract.event(name, attributes) ?: return
        synchronized(lock) { events.addBounded(accepted) }
        flushSoon()
    }

    fun setting(key: String, value: String) {
        event("setting.changed", mapOf("key" to key, "value" to value))
    }

    private fun sampleLocation() {
        val fix = ConnectivityLocation.current() ?: return
        val sample = MonitoringContract.sample(
            SampleReading(
                latitude = fix.latitude,
                longitude = fix.longitude,
                accuracyM = fix.accuracyM,
                speedKmh = fix.speedKmh,
            ),
        ) ?: return
        synchronized(lock) { samples.addBounded(sample) }
    }

    private fun flushSoon() {
        val current = synchronized(lock) { scope } ?: return
        current.launch { flush() }
    }

    /** Sends what is queued, a batch at a time; a failed upload puts its batch back in front. */
    internal suspend fun flush() = flushMutex.withLock {
        while (true) {
            val target = sink ?: return@withLock
            val batch = synchronized(lock) {
                if (events.isEmpty() && samples.isEmpty()) return@withLock
                MonitoringBatch(
                    events = events.take(MAX_BATCH).also { repeat(it.size) { events.removeFirst() } },
                    samples = samples.take(MAX_BATCH).also { repeat(it.size) { samples.removeFirst() } },
                    appVersion = BuildConfig.VERSION_NAME,
                    appVersionCode = BuildConfig.VERSION_CODE,
                )
            }
            val sent = runCatching { target(batch) }.isSuccess
            if (!sent) {
                synchronized(lock) {
                    batch.events.asReversed().forEach { events.addFirst(it) }
                    batch.samples.asReversed().forEach { samples.addFirst(it) }
                    while (events.size > MAX_QUEUED) events.removeLast()
                    while (samples.size > MAX_QUEUED) samples.removeLast()
                }
                return@withLock
            }
        }
    }

    private fun <T> ArrayDeque<T>.addBounded(item: T) {
        addLast(item)
        while (size > MAX_QUEUED) removeFirst()
    }
}
