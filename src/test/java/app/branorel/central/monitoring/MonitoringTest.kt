package app.branorel.central.monitoring

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MonitoringTest {
    private val uuid = "123e4567-e89b-12d3-a456-426614174000"

    @Test
    fun contractKeepsOnlyKnownEventsKeysAndValues() {
        assertNotNull(MonitoringContract.event("menu.opened", mapOf("menu" to "my_car")))
        assertNull(MonitoringContract.event("menu.opened", mapOf("menu" to "Home")))
        assertNull(MonitoringContract.event("menu.opened", mapOf("menu" to "cars", "extra" to "x")))
        assertNull(MonitoringContract.event("unknown.event", emptyMap()))
        assertNotNull(MonitoringContract.event("setting.changed", mapOf("key" to "language", "value" to "pt-BR")))
        assertNull(MonitoringContract.event("setting.changed", mapOf("key" to "language", "value" to "fr")))
        assertNull(MonitoringContract.event("skin.selected", mapOf("skin" to "bad skin!")))
    }

    @Test
    fun playbackAttributesNeedAUuidAndDropABadVersion() {
        assertNull(MonitoringContract.playbackAttributes("not-a-uuid", "1.0.0"))
        assertEquals(mapOf("publicId" to uuid), MonitoringContract.playbackAttributes(uuid, "1.02.0"))
        assertEquals("1.2.0-beta.1", MonitoringContract.playbackAttributes(uuid, "1.2.0-beta.1")!!["contentVersion"])
        assertNull(MonitoringContract.event("playback.started", mapOf("publicId" to uuid, "contentVersion" to "01.0.0")))
    }

    @Test
    fun sampleDropsOutOfRangeValuesAndAHalfFix() {
        val sample = MonitoringContract.sample(SampleReading(latitude = 45.0, longitude = 200.0, accuracyM = 5f, speedKmh = 50f))!!
        assertNull(sample.latitude)
        assertNull(sample.accuracyM)
        assertEquals(50.0, sample.speedKmh!!, 0.0)
        assertNull(MonitoringContract.sample(SampleReading(speedKmh = 500f)))
    }

    @Test
    fun usageMonitorBatchesAcceptedEventsToTheBoundSinkAndKeepsThemOnFailure() = runBlocking {
        UsageMonitor.bind(null)
        UsageMonitor.event("menu.opened", mapOf("menu" to "cars"))
        UsageMonitor.event("menu.opened", mapOf("menu" to "Cars"))
        UsageMonitor.setting("telemetry_source", "gps")
        UsageMonitor.setting("telemetry_source", "satellite")
        UsageMonitor.flush()

        var failures = 1
        val sent = mutableListOf<MonitoringBatch>()
        UsageMonitor.bind { batch ->
            if (failures-- > 0) error("offline")
            sent += batch
        }
        UsageMonitor.flush()
        assertTrue(sent.isEmpty())
        UsageMonitor.flush()
        assertEquals(1, sent.size)
        assertEquals(listOf("menu.opened", "setting.changed"), sent[0].events.map { it.name })
        assertEquals(32, sent[0].appVersionCode)
        UsageMonitor.flush()
        assertEquals(1, sent.size)
        UsageMonitor.bind(null)
    }
}
