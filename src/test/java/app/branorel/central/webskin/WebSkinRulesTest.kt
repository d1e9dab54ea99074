package app.branorel.central.webskin

import com.branorel.ui.BranoRelDataSource
import com.branorel.ui.BranoRelDriveMode
import com.branorel.ui.BranoRelTelemetry
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Builds a small .evskin in memory; [deflate] names the entries stored compressed. */
internal fun evskin(entries: Map<String, String>, deflate: Set<String> = emptySet(), count: Int = entries.size): ByteArray {
    val out = ByteArrayOutputStream()
    fun le(size: Int, fill: ByteBuffer.() -> Unit) =
        out.write(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array())
    out.write(EvSkinPackage.MAGIC.toByteArray())
    le(8) { putInt(1); putInt(count) }
    for ((name, text) in entries) {
        val raw = text.toByteArray()
        val packed = if (name in deflate) {
            ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw) } }.toByteArray()
        } else raw
        var hash = -0x340d631b7bdddcdbL
        raw.forEach { hash = (hash xor (it.toLong() and 0xff)) * 1099511628211L }
        val nameBytes = name.toByteArray()
        le(29) { putInt(nameBytes.size); putLong(raw.size.toLong()); putLong(packed.size.toLong()); putLong(hash); put(if (name in deflate) 1 else 0) }
        out.write(nameBytes)
        out.write(packed)
    }
    return out.toByteArray()
}

internal fun skinJson(id: String, extra: String = "") =
    """{"schema":"branorel.skin/v1","id":"$id","name":" Neon ","version":"1.2.0","entry":"index.html",""" +
        """"canvas":{"width":1920,"height":720}$extra}"""

class WebSkinRulesTest {
    private fun rejects(bytes: ByteArray): String? = runCatching { EvSkinPackage.unpack(bytes) }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }

    @Test
    fun evskinReaderChecksLayoutNamesAndChecksum() {
        val entries = mapOf("skin.json" to skinJson("neon"), "js/skin.js" to "x".repeat(500))
        val unpacked = EvSkinPackage.unpack(evskin(entries, deflate = setOf("js/skin.js")))
        assertEquals(listOf("skin.json", "js/skin.js"), unpacked.keys.toList())
        assertEquals("x".repeat(500), unpacked.getValue("js/skin.js").decodeToString())

        val corrupt = evskin(entries).also { it[it.size - 1] = 'y'.code.toByte() }
        assertEquals("conteúdo corrompido no .evskin", rejects(corrupt))
        assertEquals("bytes sobrando no .evskin", rejects(evskin(entries) + 0))
        assertEquals("BufferUnderflowException", rejects(evskin(entries).copyOf(60)))
        assertEquals("magic EVSKIN01 ausente", rejects(ByteArray(16)))
        assertEquals("pacote .evskin fora do tamanho", rejects(ByteArray(15)))
        assertEquals("quantidade de entradas inválida", rejects(evskin(emptyMap())))
        assertEquals("quantidade de entradas inválida", rejects(evskin(entries, count = 201)))
        assertEquals("entrada repetida no .evskin", rejects(evskin(mapOf("a.js" to "1"), count = 2) + evskin(mapOf("a.js" to "1")).copyOfRange(16, 50)))
        for (bad in listOf("../x.js", "/x.js", "a//b.js", "a\\b.js", ".hidden")) {
            assertEquals(bad, "caminho inválido no .evskin", rejects(evskin(mapOf(bad to "1"))))
        }
        // A raw size past 32 MiB fails before anything is read.
        val huge = evskin(mapOf("a.js" to "1")).also {
            ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putLong(20, 32L * 1024 * 1024 + 1)
        }
        assertEquals("Failed requirement.", rejects(huge))
    }

    @Test
    fun manifestRulesFirstFailureWins() {
        val valid = WebSkinManifestParser.parse(skinJson("neon", ""","colors":{"rpm":"#ABCDEF"},"settings":{"rpmScale":9000}"""), "neon")
        val manifest = (valid as WebSkinManifestResult.Valid).manifest
        assertEquals("Neon", manifest.name)
        assertEquals(1920 to 720, manifest.canvasWidth to manifest.canvasHeight)
        assertEquals("#abcdef", manifest.colors.rpm)
        assertEquals(9000, manifest.settings.rpmScale)

        fun reason(json: String, id: String = "neon") = (WebSkinManifestParser.parse(json, id) as WebSkinManifestResult.Invalid).reason
        assertEquals("JSON inválido", reason("[1]"))
        assertEquals("schema não suportado", reason(skinJson("neon").replace("/v1", "/v2")))
        assertEquals("id fora do padrão", reason(skinJson("Neon"), "Neon"))
        assertEquals("id difere da pasta", reason(skinJson("neon"), "other"))
        assertEquals("nome inválido", reason(skinJson("neon").replace(" Neon ", "  ")))
        assertEquals("versão inválida", reason(skinJson("neon").replace("1.2.0", "1.2")))
        assertEquals("entry inválida", reason(skinJson("neon").replace("index.html", "../index.html")))
        assertEquals("entry inválida", reason(skinJson("neon").replace("index.html", "index.js")))
        assertEquals("largura do canvas inválida", reason(skinJson("neon").replace("1920", "319")))
        assertEquals("altura do canvas inválida", reason(skinJson("neon").replace("720", "2161")))
        assertEquals("cores inválidas", reason(skinJson("neon", ""","colors":{"rpm":"#fff"}""")))
        assertEquals("cores inválidas", reason(skinJson("neon", ""","colors":{"glow":"#ffffff"}""")))
        // Options are typed: "9000" as a string is not the number 9000, and 9500 is off the steps.
        assertEquals("ajustes inválidos", reason(skinJson("neon", ""","settings":{"rpmScale":"9000"}""")))
        assertEquals("ajustes inválidos", reason(skinJson("neon", ""","settings":{"rpmScale":9500}""")))
        assertEquals("ajustes inválidos", reason(skinJson("neon", ""","settings":{"speedUnit":"knots"}""")))
    }

    @Test
    fun resolverServesOnlyTheSkinsOwnFilesFromTheEntryOrigin() {
        val manifest = (WebSkinManifestParser.parse(skinJson("neon"), "neon") as WebSkinManifestResult.Valid).manifest
        // The entry page is served by the same origin the resolver answers for.
        assertEquals(
            WebSkinAssetResolver.Asset("branorel-skins/skins/neon/index.html", "text/html"),
            WebSkinAssetResolver.resolve(manifest.entryUrl, "neon"),
        )
        val origin = WebSkinContract.ORIGIN
        assertEquals("font/woff2", WebSkinAssetResolver.resolve("${origin}sdk/fonts/a.WOFF2", "neon")?.mimeType)
        for (url in listOf(
            "${origin}skins/other/index.html",
            "${origin}skins/neon/../other/index.html",
            "${origin}skins/neon/%2e%2e/x.html",
            "${origin}skins/neon/a//b.js",
            "${origin}skins/neon/run.exe",
            "${origin}sdk/touch",
            "${origin}skins/neon",
            "${origin}apk/skins/neon/index.html",
            "http://${WebSkinContract.ORIGIN_HOST}/skins/neon/index.html",
            "https://${WebSkinContract.ORIGIN_HOST}:443/skins/neon/index.html",
            "https://user@${WebSkinContract.ORIGIN_HOST}/skins/neon/index.html",
            "https://skins.example/skins/neon/index.html",
        )) {
            assertNull(url, WebSkinAssetResolver.resolve(url, "neon"))
        }
    }

    private fun frame(
        link: WebSkinLink,
        source: BranoRelDataSource = BranoRelDataSource.VEHICLE,
        audio: WebSkinAudio? = null,
    ): JsonObject {
        val telemetry = BranoRelTelemetry(
            speedKmh = 63.26f, rpm = 4200.4f, engineLoad = 0.5f, powerKw = 40f, gear = "D",
            rpmIsVirtual = false, socPercent = null, throttle = 0.4567f, source = source,
        )
        val input = WebSkinFrameInput(
            telemetry, BranoRelDriveMode.SPORT, WebSkinLimits(8000f, 7000.4f, null, Float.NaN),
            link, ageMillis = null, sequence = 7, hostTimeMillis = 1234, audio = audio,
        )
        return Json.parseToJsonElement(WebSkinFrameEncoder.encode(input)).jsonObject
    }

    private fun JsonObject.signal(name: String) = getValue("signals").jsonObject.getValue(name).jsonObject

    @Test
    fun frameEncodingJudgesEverySignalByLinkAndSource() {
        val live = frame(WebSkinLink.LIVE)
        assertEquals("""{"value":63.3,"unit":"km/h","quality":"real"}""", live.signal("speed").toString())
        assertEquals("4200", live.signal("rpm")["value"].toString())
        assertEquals("45.7", live.signal("throttle")["value"].toString())
        assertEquals("""{"value":null,"unit":"%","quality":"unavailable"}""", live.signal("soc").toString())
        assertEquals("sport", live.signal("driveMode")["value"]!!.jsonPrimitive.content)
        assertEquals("unavailable", live.signal("airbag")["quality"]!!.jsonPrimitive.content)
        assertEquals("""{"maxRpm":8000,"redlineRpm":7000,"shiftUpRpm":null,"shiftDownRpm":null}""", live["limits"].toString())
        assertEquals(JsonNull, live["ageMs"])
        assertEquals(JsonNull, live["audio"])
        assertEquals(listOf("frame", "7", "1234", "vehicle", "live"), listOf("type", "seq", "hostTimeMs", "source", "link").map { live.getValue(it).jsonPrimitive.content })

        val stale = frame(WebSkinLink.STALE, BranoRelDataSource.SIMULATED)
        assertEquals("""{"value":63.3,"unit":"km/h","quality":"stale"}""", stale.signal("speed").toString())
        assertEquals("simulated", frame(WebSkinLink.LIVE, BranoRelDataSource.SIMULATED).signal("speed")["quality"]!!.jsonPrimitive.content)
        val offline = frame(WebSkinLink.OFFLINE)
        assertEquals("""{"value":null,"unit":"km/h","quality":"unknown"}""", offline.signal("speed").toString())
        assertEquals("unknown", frame(WebSkinLink.LIVE, BranoRelDataSource.UNKNOWN).signal("rpm")["quality"]!!.jsonPrimitive.content)

        val audio = WebSkinAudio.fromSamples(listOf(0.5f, -0.25f, Float.NaN, 2f), ageMillis = 16)
        val withAudio = frame(WebSkinLink.LIVE, audio = audio).getValue("audio").jsonObject
        assertEquals("""{"wave":[0.5,-0.25,0.0,1.0],"level":0.573,"peak":1.0,"ageMs":16}""", withAudio.toString())

        // The host call carries the JSON as script text, with line separators escaped.
        assertEquals("window.EVS_HOST&&window.EVS_HOST.config({\"a\":\"\\u2028\"});", WebSkinContract.hostCall("config", "{\"a\":\"\u2028\"}"))
        assertTrue(runCatching { WebSkinContract.hostCall("eval", "1") }.isFailure)
    }

    @Test
    fun linkAndAudioAgeOut() {
        assertEquals(WebSkinLink.UNKNOWN, WebSkinLink.of(null, 10_000))
        assertEquals(WebSkinLink.OFFLINE, WebSkinLink.of(0, 10_000))
        assertEquals(WebSkinLink.LIVE, WebSkinLink.of(9_500, 10_000))
        assertEquals(WebSkinLink.STALE, WebSkinLink.of(9_499, 10_000))

        assertNull(WebSkinAudio.fromSamples(listOf(0.1f), ageMillis = 1_001))
        assertNull(WebSkinAudio.fromSamples(emptyList(), ageMillis = 0))
        val reduced = WebSkinAudio.fromSamples(List(1000) { if (it == 990) -0.9f else 0.1f }, ageMillis = 1_000)!!
        assertEquals(64, reduced.wave.size)
        assertEquals(-0.9f, reduced.wave.last())
        assertEquals(0.9f, reduced.peak)
    }

    @Test
    fun schedulerKeepsOneFrameInFlightAndPacesTheRest() {
        val scheduler = WebSkinFrameScheduler()
        assertEquals(0L, scheduler.delayBeforeNextFrame(1_000))
        scheduler.onFrameSent(1_000)
        scheduler.markChanged()
        assertNull(scheduler.delayBeforeNextFrame(1_100))
        scheduler.onFrameDelivered()
        assertEquals(6L, scheduler.delayBeforeNextFrame(1_010))
        scheduler.onFrameSent(1_016)
        scheduler.onFrameDelivered()
        assertEquals(150L, scheduler.delayBeforeNextFrame(1_116))
        assertEquals(0L, scheduler.delayBeforeNextFrame(1_400))
    }

    @Test
    fun rendererLossesBackOffThenBlockTheSkin() {
        WebSkinRuntimeGuard.resetForTest()
        assertEquals(1_000L, WebSkinRuntimeGuard.recordRendererLoss("neon", 0))
        assertEquals(2_000L, WebSkinRuntimeGuard.recordRendererLoss("neon", 1_000))
        assertNull(WebSkinRuntimeGuard.recordRendererLoss("neon", 2_000))
        assertTrue(WebSkinRuntimeGuard.isSkinBlocked("neon", 3_000))
        // Losses older than the window lapse.
        assertEquals(false, WebSkinRuntimeGuard.isSkinBlocked("neon", 2_000 + WebSkinRuntimeGuard.LOSS_WINDOW_MILLIS + 1_001))
        assertEquals("WebView 73 abaixo do mínimo 74", WebSkinRuntimeGuard.webViewVersionBlockReason("73.0.1"))
        assertNull(WebSkinRuntimeGuard.webViewVersionBlockReason("120.0.6099.43"))
        WebSkinRuntimeGuard.resetForTest()
    }
}
