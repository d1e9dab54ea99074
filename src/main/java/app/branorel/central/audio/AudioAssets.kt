/*
 * Finds the audio profiles shipped in the APK assets and in the installed-package registry. It
 * copies asset files into filesDir/audio, because every preset carries a real file path, and
 * returns them all as one ordered list of AudioPreset. load runs four passes in a fixed order:
 * packaged .evs files, registered encrypted packages, sample folders with manifest.json, then .eng
 * profiles. A stamp file, compared with the package's lastUpdateTime, decides whether the folder
 * and .eng copies can be skipped. The remaining public helpers read a preset's manifest (from a
 * runtime manifest string, a folder's manifest.json or an entry inside an EVSAMP01 container) to
 * supply slider defaults, cylinder count, vmax and model preset names.
 */
package app.branorel.central.audio

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import app.branorel.central.platform.CentralPlatform
import app.branorel.central.platform.install.InstalledPackageRegistry
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater
import org.json.JSONObject

/**
 * Descobre os perfis de áudio disponíveis: pacotes .evs e subpastas com manifest.json em
 * assets/samples/, perfis .eng em assets/engines/ e os pacotes instalados registrados.
 * Extrai os assets para o armazenamento interno — a engine lê caminhos reais de arquivo,
 * não assets do APK — e monta uma lista plana de [AudioPreset].
 *
 * Detecção pelo texto do manifest.json de cada pasta:
 *  • "source_kind":"branorel_synth_engine" → BranoRel
 *  • "source_kind":"engineforge"          → EngineForge
 *  • "source_kind":"crankplayer"          → CranckPlayer
 *  • "layers"                             → APK de duas camadas (Crank), além das amostras
 *  • qualquer outra                       → amostras
 *
 * A cópia de pastas e perfis .eng só é pulada quando o carimbo de atualização do pacote
 * bate com o gravado e o alvo já existe.
 */
object AudioAssets {

    private const val TAG = "AudioAssets"
    // Carimbo do último lastUpdateTime de pacote totalmente extraído — a extração só é refeita
    // quando muda (reinstalação/atualização). Persistido em filesDir/audio.
    private const val STAMP = ".assets-stamp"

    // Detectores de manifesto, compilados uma vez.
    private val LAYERS_RE = Regex("\"layers\"\\s*:")
    /**
     * These detectors run on the raw manifest text, not on parsed JSON, so a matching key anywhere
     * in the file counts, even a nested one; spaces around the colon are allowed, but the value
     * must match exactly, including case.
     */
    private val ENGFORGE_RE = Regex("\"source_kind\"\\s*:\\s*\"engineforge\"")
    private val CRANKPLAYER_RE = Regex("\"source_kind\"\\s*:\\s*\"crankplayer\"")
    private val BRANOREL_RE = Regex("\"source_kind\"\\s*:\\s*\"evsound_synth_engine\"")

    /** Conteúdo integral de uma entrada de um pacote EVSAMP01, ou null. */
    fun evsEntry(packagePath: String, entryName: String): ByteArray? = runCatching {
        // Reads the whole container into memory before parsing; a read error or a parse failure
        // yields null through runCatching.
        evsEntry(File(packagePath).readBytes(), entryName)
    }.getOrNull()

    /**
     * Little-endian layout: an 8-byte ASCII magic, a version int that must be 1, an entry count,
     * then for each entry a name length, original size, stored size, one long that is read and
     * ignored, a flags byte, the UTF-8 name and the stored bytes; any failed require or buffer
     * underflow is caught and becomes null.
     */
    internal fun evsEntry(bytes: ByteArray, entryName: String): ByteArray? = runCatching {
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(8).also(input::get)
        require(String(magic, Charsets.US_ASCII) == "EVSAMP01")
        require(input.int == 1)
        val count = input.int
        var found: ByteArray? = null
        for (entry in 0 until count) {
            val nameLength = input.int
            val original = input.long
            val packed = input.long
            input.long
            val flags = input.get().toInt()
            // Rejects empty names, names over 4096 bytes and negative sizes before any buffer is
            // allocated for them.
            require(nameLength in 1..4096 && packed >= 0 && original >= 0)
            val nameBytes = ByteArray(nameLength)
            input.get(nameBytes)
            val name = String(nameBytes, Charsets.UTF_8)
            // The stored bytes are read even for entries that don't match, because reading them is
            // the only way to reach the next entry header; the container has no offset table.
            val stored = ByteArray(packed.toInt()).also(input::get)
            // The first entry whose name equals entryName wins; any later entry with the same name
            // is never reached.
            if (name != entryName) continue
            // Flag bit 0x01 marks deflated data; Inflater() with default settings expects the zlib
            // wrapper. The output buffer is sized to the original length, so a short inflate fails
            // the require. Example: original 1000, packed 300, flags 1 → 300 stored bytes inflate
            // into a 1000-byte array.
            val content = if (flags and 0x01 != 0) {
                val inflater = Inflater()
                try {
                    inflater.setInput(stored)
                    ByteArray(original.toInt()).also {
                        require(inflater.inflate(it) == it.size)
                    }
                } finally {
                    inflater.end()
                }
            } else stored
            // For an uncompressed entry, this is the check that the stored size equals the
            // original size.
            require(content.size.toLong() == original)
            found = content
            break
        }
        // Stays null when no entry name matched.
        found
    }.getOrNull()

    /** Lê o manifest de um pacote EVSAMP01. */
    fun evsManifest(packagePath: String): JSONObject? =
        evsEntry(packagePath, "manifest.json")?.let { raw ->
            runCatching { JSONObject(raw.toString(Charsets.UTF_8)) }.getOrNull()
        }

    /**
     * Same as the path overload but works on bytes already in memory; a missing entry or invalid
     * JSON both give null.
     */
    internal fun evsManifest(bytes: ByteArray): JSONObject? =
        evsEntry(bytes, "manifest.json")?.let { raw ->
            runCatching { JSONObject(raw.toString(Charsets.UTF_8)) }.getOrNull()
        }

    /**
     * Presets appear in this order: .evs packages, installed packages, sample folders (a Crank
     * entry placed just before its Samples twin), then .eng profiles. seen only guards the first
     * two passes against listing the same file path twice.
     */
    fun load(context: Context): List<AudioPreset> {
        val am = context.assets
        val out = ArrayList<AudioPreset>()
        val seen = LinkedHashSet<String>()

        // All extracted copies live under filesDir/audio in packages/, samples/ and engines/, next
        // to the stamp file.
        val dir = File(context.filesDir, "audio")
        // Carimbo do pacote atual. tudoPresente = a marca existe e bate → o extraído já é a
        // árvore deste pacote; aí só checa a existência de cada alvo (sem reler o APK).
        val stamp = assetStamp(context)
        // An empty stamp never counts as a match, so when package info is unavailable every folder
        // and .eng file is copied again.
        val tudoPresente = stamp.isNotEmpty() && stamp == readStamp(context)

        // ── 1. Pacotes .evs empacotados em assets/samples/ → packages/<arquivo> ──────────────
        // Copia o .evs do assets/ para o armazenamento interno (a engine lê por caminho de
        // arquivo) e o registra como Samples.
        var tudoOk = true
        // Unlike folders and .eng files, .evs files are copied on every call, whatever the stamp
        // says; a failed copy clears tudoOk and leaves that file out of the list.
        val pkgSrcs = runCatching { am.list("samples") }.getOrNull()
            ?.filter { it.endsWith(".evs", ignoreCase = true) }?.sorted() ?: emptyList()
        for (f in pkgSrcs) {
            val src = "samples/$f"
            val dest = File(dir, "packages/$f")
            runCatching {
                dest.parentFile?.mkdirs()
                am.open(src).use { ins -> dest.outputStream().use { ins.copyTo(it) } }
            }.onFailure { Log.e(TAG, "cópia do pacote .evs falhou: $src", it); tudoOk = false }
                .onSuccess {
                    // Example: samples/V8.evs gives a label ending in "V8" and the path
                    // filesDir/audio/packages/V8.evs.
                    val name = f.removeSuffix(".evs")
                    out += AudioPreset.Samples("CranckPlayer — $name", dest.absolutePath)
                    seen.add(dest.absolutePath)
                }
        }

        // ── 2. Pacotes instalados criptografados em repouso (com lease e deviceId) ───────────
        val registry = InstalledPackageRegistry(context.filesDir)
        // Only records that are encrypted at rest and have both a non-blank lease and a non-blank
        // deviceId are offered; other records are skipped without a log.
        for (record in registry.records()) {
            if (!record.encryptedAtRest || record.compactLease.isBlank() ||
                record.deviceId.isBlank()) continue
            val file = runCatching { registry.packageFile(record) }.getOrNull()
                ?.takeIf { it.isFile } ?: continue
            // A package file that was already added is skipped, so two records pointing at the
            // same file yield one preset.
            if (!seen.add(file.absolutePath)) continue
            // The lambda is only handed to the preset here; load never calls it.
            out += AudioPreset.Samples("BranoRel — ${file.nameWithoutExtension}", file.absolutePath) {
                // The registry is read again at call time. singleOrNull yields null both when no
                // record and when several records share the packageId, and either case throws.
                val currentRecord = registry.records().singleOrNull { it.packageId == record.packageId }
                    ?: throw IllegalStateException("Installed package is no longer registered")
                // On any load failure the package is revoked from the registry and the original
                // error is rethrown; a failed revocation is only logged and does not replace that
                // error.
                try {
                    CentralPlatform.create(context).packageInstaller.loadInstalled(
                        currentRecord,
                        32,
                    )
                } catch (error: Exception) {
                    Log.w(TAG, "pacote instalado indisponível; removendo cópia local: ${currentRecord.packageId}", error)
                    runCatching { registry.revokePackage(currentRecord.packageId) }
                        .onFailure { Log.w(TAG, "não foi possível remover o pacote local: ${currentRecord.packageId}", it) }
                    throw error
                }
            }
        }

        // ── 3. Amostras (subpastas de assets/samples/ com manifest.json) ─────────────────────
        // Se o carimbo bate e as pastas já existem, a árvore veio do pacote atual → pula a cópia
        // do assets/ (o caminho lento). Só extrai diretórios com manifest.json.
        val assetDirs = runCatching { am.list("samples") }.getOrNull()?.sorted() ?: emptyList()
        // assetDirs also lists the .evs files from pass 1; those, and any other name whose listing
        // lacks manifest.json, are skipped.
        for (name in assetDirs) {
            val children = runCatching { am.list("samples/$name") }.getOrNull() ?: continue
            if ("manifest.json" !in children) continue
            val dest = File(dir, "samples/$name")
            // The copy is skipped only when the stamp matched and the target directory exists;
            // only the directory's existence is checked, not its contents.
            val ok = if (tudoPresente && dest.isDirectory) true
                     else runCatching { copyAsset(am, "samples/$name", dest) }
                        .onFailure { Log.e(TAG, "extração falhou: $name", it) }.isSuccess
            if (!ok) { tudoOk = false; continue }
            // The manifest text is read from the APK assets, not from the extracted copy; if
            // reading fails, the folder is still listed as plain samples.
            val manifest = runCatching {
                am.open("samples/$name/manifest.json").bufferedReader().use { it.readText() }
            }.getOrNull()
            // The checks run in this order, so a manifest that matches several detectors takes the
            // first; "layers" is only looked at when no source_kind matched.
            out += when {
                manifest != null && BRANOREL_RE.containsMatchIn(manifest) ->
                    AudioPreset.Samples("BranoRel — $name", dest.absolutePath)
                manifest != null && ENGFORGE_RE.containsMatchIn(manifest) ->
                    AudioPreset.Samples("EngineForge — $name", dest.absolutePath)
                manifest != null && CRANKPLAYER_RE.containsMatchIn(manifest) ->
                    AudioPreset.Samples("CranckPlayer — $name", dest.absolutePath)
                else -> {
                    // Manifesto de duas camadas: entra também como Crank, antes das amostras.
                    if (manifest != null && LAYERS_RE.containsMatchIn(manifest))
                        // This is added to out before the when's own Samples value, so the
                        // two-layer entry comes just before the Samples entry for the same folder.
                        out += AudioPreset.Crank("APK (2 camadas) — $name", dest.absolutePath)
                    AudioPreset.Samples("Amostras — $name", dest.absolutePath)
                }
            }
        }

        // Perfis de voz de carro (.eng) do assets/engines/ → apontam p/ a cópia estável
        // em filesDir/audio/engines/, que a engine lê por caminho.
        val engines = runCatching { am.list("engines") }.getOrNull()
            ?.filter { it.endsWith(".eng") }?.sorted() ?: emptyList()
        // Same skip rule as for folders, here with an existing regular file; note that this
        // extension filter is case-sensitive, unlike the .evs filter.
        for (eng in engines) {
            val dest = File(dir, "engines/$eng")
            val ok = if (tudoPresente && dest.isFile) true
                     else runCatching {
                         dest.parentFile?.mkdirs()
                         am.open("engines/$eng").use { ins -> dest.outputStream().use { ins.copyTo(it) } }
                     }.onFailure { Log.e(TAG, "extração .eng falhou: $eng", it) }.isSuccess
            if (!ok) { tudoOk = false; continue }
            // Example: engines/v6.eng gives a label ending in "v6" and the path
            // filesDir/audio/engines/v6.eng.
            out += AudioPreset.EngProfile("EngineForge — " + eng.removeSuffix(".eng"), dest.absolutePath)
        }

        // Grava o carimbo só quando a árvore ficou íntegra e completa; senão a próxima abertura
        // refaz a extração.
        if (tudoOk && !tudoPresente && stamp.isNotEmpty()) {
            // Written only when every copy in this call succeeded, the stamp had not already
            // matched and the stamp is known; a failed write is only logged, so the next call
            // simply copies again.
            runCatching { dir.mkdirs(); File(dir, STAMP).writeText(stamp) }
                .onFailure { Log.e(TAG, "gravando o carimbo de extração", it) }
        }
        return out
    }

    /** Presets em audio/packages só podem ser ativados se estiverem entre os pacotes ativos do registro. */
    fun canActivate(context: Context, preset: AudioPreset): Boolean {
        // Any preset that is not Samples can always be activated.
        val samples = preset as? AudioPreset.Samples ?: return true
        val source = File(samples.dir)
        val packageDir = File(context.filesDir, "audio/packages")
        return runCatching {
            // Canonical paths are compared, so differently written paths to the same directory are
            // treated alike. The .evs files that load copies into audio/packages fall under this
            // branch too, so they can be activated only if the registry lists them among its
            // active files.
            if (source.parentFile?.canonicalFile != packageDir.canonicalFile) {
                // Fora de audio/packages basta o arquivo existir.
                return@runCatching source.exists()
            }
            // Any exception, whether from canonicalFile or from the registry, makes the result
            // false.
            InstalledPackageRegistry(context.filesDir).activePackageFiles().any {
                it.canonicalFile == source.canonicalFile
            }
        }.getOrDefault(false)
    }

    /** Carimbo do pacote atual (lastUpdateTime). "" se indisponível → trata como extração incompleta. */
    private fun assetStamp(context: Context): String = runCatching {
        // lastUpdateTime changes when the app is reinstalled or updated; a failure gives an empty
        // string, which load treats as no match.
        context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
    }.getOrNull() ?: ""

    /** Carimbo gravado da última extração completa, ou null se ausente. */
    private fun readStamp(context: Context): String? =
        runCatching { File(File(context.filesDir, "audio"), STAMP).readText() }.getOrNull()

    /** Ganhos + EQ do manifesto (audio.gains/audio.eq) para pré-popular os sliders. */
    fun defaultAudio(preset: AudioPreset): Pair<FloatArray, FloatArray> {
        // Without a manifest, both the gains and the EQ arrays fall back to their defaults.
        val m = manifest(preset) ?: return defaultGains() to defaultEqArray()
        val audio = m.optJSONObject("audio")
        // Preferência: bloco "audio". Fallback: "crank" (crank-player).
        val gains = audio?.optJSONArray("gains")?.let { jsonToFloats(it, defaultGains()) }
            ?: gainsFromCrank(m.optJSONObject("crank"))
        val eq = audio?.optJSONArray("eq")?.let { jsonToFloats(it, defaultEqArray()) } ?: defaultEqArray()
        return gains to eq
    }

    /** Nº de cilindros do motor (engine.cylinders); 0 = desconhecido. */
    fun cylinders(preset: AudioPreset): Int =
        manifest(preset)?.optJSONObject("engine")?.optInt("cylinders", 0) ?: 0

    /** Velocidade máxima do manifesto (`vmax_kmh`), no mínimo 30. Preset sem manifesto → 180. */
    fun manifestVmax(preset: AudioPreset): Float =
        manifest(preset)?.optDouble("vmax_kmh", 180.0)?.toFloat()?.coerceAtLeast(30f) ?: 180f

    /** Ganho do master por faixa de freq — `global_eq`. Ausente → o padrão. */
    fun defaultGlobalEq(preset: AudioPreset): FloatArray =
        manifest(preset)?.let { jsonToFloats(it.optJSONArray("global_eq"), defaultGlobalEqArray()) }
            ?: defaultGlobalEqArray()

    /** Nomes dos **presets de modelo** do profile (`"preset_models": [{"name":…},…]`), em ordem.
     *  Sem `"preset_models"`: `["default"]` se houver `"models"`, senão vazio. */
    fun modelPresetNames(preset: AudioPreset): List<String> {
        // A preset without a manifest has no model presets at all, not even "default".
        val m = manifest(preset) ?: return emptyList()
        val arr = m.optJSONArray("preset_models")
        // An empty preset_models array is treated the same as a missing one.
        if (arr == null || arr.length() == 0) return if (m.has("models")) listOf("default") else emptyList()
        return buildList {
            // Entries that are not objects, or whose name is missing or blank, are skipped; if all
            // are skipped the result is ["default"]. Example: [{"name":"Street"},{},{"name":" "}]
            // gives ["Street"].
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.optString("name")?.takeIf { it.isNotBlank() }?.let(::add)
        }.ifEmpty { listOf("default") }
    }

    /** manifest.json do preset (de um `Samples.runtimeManifest`, pasta ou `.evs`), ou null. */
    private fun manifest(preset: AudioPreset): JSONObject? {
        // A runtimeManifest string takes precedence over any file; if it is invalid JSON the
        // result is null, with no fallback to the file.
        if (preset is AudioPreset.Samples) {
            preset.runtimeManifest?.let { cached -> return runCatching { JSONObject(cached) }.getOrNull() }
        }
        val dir = when (preset) {
            is AudioPreset.Samples -> preset.dir
            is AudioPreset.Crank -> preset.dir
            is AudioPreset.EngProfile -> return null      // perfil de voz .eng — sem manifesto
        }
        // dir may hold the path of a .evs file rather than a folder; in that case the manifest
        // entry is read from the container.
        return if (dir.endsWith(".evs", ignoreCase = true)) evsManifest(dir)
        else runCatching { JSONObject(File(dir, "manifest.json").readText()) }.getOrNull()
    }

    /**
     * Converte os ganhos do crank-player (crank.{engine,exhaust}_{onload,overrun}, master_gain,
     * lpf_hz) no array de 6 ganhos (gains[0..5]). Faltando o bloco "crank", devolve os defaults.
     */
    private fun gainsFromCrank(crank: JSONObject?): FloatArray {
        // Each of the six positions falls back to its own default when its key is missing or not
        // numeric.
        val d = defaultGains()
        if (crank == null) return d
        return floatArrayOf(
            crank.optDouble("engine_onload", d[0].toDouble()).toFloat(),
            crank.optDouble("engine_overrun", d[1].toDouble()).toFloat(),
            crank.optDouble("exhaust_onload", d[2].toDouble()).toFloat(),
            crank.optDouble("exhaust_overrun", d[3].toDouble()).toFloat(),
            crank.optDouble("master_gain", d[4].toDouble()).toFloat(),
            crank.optDouble("lpf_hz", d[5].toDouble()).toFloat())
    }

    /** Cópia recursiva de assets (arquivos + pastas) de [src] para o dir real [dest]. */
    private fun copyAsset(am: AssetManager, src: String, dest: File) {
        val children = am.list(src)
        // An asset path with no children is treated as a file and opened; AssetManager.list also
        // returns an empty array for an empty directory, so an empty directory takes this branch
        // too.
        if (children.isNullOrEmpty()) {
            dest.parentFile?.mkdirs()
            am.open(src).use { ins -> dest.outputStream().use { ins.copyTo(it) } }
        } else {
            dest.mkdirs()
            // The recursion keeps the tree shape: samples/X/a/b.wav lands at
            // filesDir/audio/samples/X/a/b.wav.
            for (c in children) copyAsset(am, "$src/$c", File(dest, c))
        }
    }
}
