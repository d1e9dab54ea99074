/*
 * Opens the platform's encrypted packages (sound packages .evsenc02, skins .evsecskin2) and holds
 * the pure helpers that compare an .evs manifest's model file names with its entry names
 * (NFC-normalized, so names that differ only in Unicode composition match).
 *
 * Container: the 8 ASCII bytes "EVSENC02", the manifest length as a 4-byte big-endian int, the
 * manifest (EvsPackageManifest, canonical JSON), then the data area holding each chunk's
 * AES-256-GCM ciphertext with its 16-byte tag at the chunk's offset. The file's SHA-256 is the
 * packageHash the library, the download authorization and the lease name. The manifest is signed
 * (ES256) by a key of TrustedSigningKeys.packages over "<domain>\n<canonical manifest without its
 * signature>"; each chunk is bound to its place by its aad "<package_id>:<section>:<index>". The
 * data key comes only from a licence lease verified against TrustedSigningKeys.license, wrapped to
 * this device's RSA key; the plaintext is checked against package_sha256 and is handed out in
 * memory only, while the file stays encrypted at rest.
 */
package app.branorel.central.platform.install

import app.branorel.central.platform.crypto.EvsCrypto
import app.branorel.central.platform.crypto.LeaseExpectations
import app.branorel.central.platform.crypto.LicenseLeasePayload
import app.branorel.central.platform.crypto.LicenseLeaseVerifier
import app.branorel.central.platform.crypto.TrustedSigningKeys
import app.branorel.central.platform.device.DeviceIdentityStore
import app.branorel.central.platform.device.WrappedDeviceDek
import app.branorel.central.platform.library.DeviceLibraryItem
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * EVS 包安装相关的纯逻辑工具。
 */

/**
 * 将 .evs ZIP entry 名归一到稳定比较键（NFC）。
 */
fun canonicalEvsEntryName(name: String): String =
    Normalizer.normalize(name, Normalizer.Form.NFC)

/**
 * Returns false when the canonical name is already present, which flags duplicate entries.
 */
fun addCanonicalEvsEntryName(names: MutableSet<String>, name: String): Boolean =
    names.add(canonicalEvsEntryName(name))

/** 没有任何模型引用时视为不满足。 */
fun evsModelReferencesExist(entryNames: Set<String>, modelFiles: List<String>): Boolean =
    modelFiles.isNotEmpty() && modelFiles.all { canonicalEvsEntryName(it) in entryNames }

/**
 * Items that are not objects or lack a primitive "file" are dropped, and a null array yields an
 * empty list.
 */
private fun evsModelFilesFromNode(models: JsonArray?): List<String> =
    models?.mapNotNull { model ->
        ((model as? JsonObject)?.get("file") as? JsonPrimitive)?.content
    }.orEmpty()

fun evsManifestModelFiles(manifest: JsonObject): List<String> {
    val presetModels = manifest["preset_models"] as? JsonArray
    // Top-level "models" is read only when "preset_models" is missing, not an array, or empty.
    return if (presetModels.isNullOrEmpty()) {
        evsModelFilesFromNode(manifest["models"] as? JsonArray)
    } else {
        // Files from all presets are concatenated in order, and duplicates are kept.
        presetModels.flatMap { preset ->
            evsModelFilesFromNode((preset as? JsonObject)?.get("models") as? JsonArray)
        }
    }
}

class EvsPackageInstaller(
    rootDirectory: File,
    private val identityStore: DeviceIdentityStore,
    private val trustedKeys: TrustedSigningKeys,
    private val registry: InstalledPackageRegistry,
) {
    private val leaseVerifier = LicenseLeaseVerifier(trustedKeys.license)
    private val stagingDirectory = File(rootDirectory, "audio/packages")

    /**
     * Checks a downloaded sound package against its library item and lease, then moves it into
     * the registry's package directory and records it. The plaintext is decrypted once to prove
     * the key and content, then wiped.
     */
    fun install(
        downloadedFile: File,
        item: DeviceLibraryItem,
        leaseCompact: String,
        deviceId: String,
        centralVersionCode: Int,
        now: Instant = Instant.now(),
    ): InstalledPackageRecord {
        val published = item.publishedPackage
        val identity = identityStore.getOrCreate()
        val lease = leaseVerifier.verify(
            leaseCompact,
            LeaseExpectations(
                activationId = item.activationId,
                deviceId = deviceId,
                deviceIdentityKeyId = identity.deviceIdentityKeyId,
                deviceKeyId = identity.deviceKeyId,
                productId = item.productId,
                productVersionId = published.productVersionId,
                packageHash = published.packageHash,
                licenseEpoch = item.licenseEpoch,
                minimumLeaseSequence = registry.minimumLeaseSequence(item.activationId),
                centralVersionCode = centralVersionCode,
                now = now,
            ),
        )
        require(downloadedFile.length() == published.sizeBytes) { "Package size differs from the library" }
        val plaintext = open(downloadedFile, published.packageHash, lease.wrappedDekBytes(), centralVersionCode) {
            require(it.packageId == published.packageId && it.productId == item.productId)
            require(it.productVersionId == published.productVersionId && it.contentVersion == published.contentVersion)
        }
        plaintext.fill(0)
        val record = InstalledPackageRecord(
            packageId = published.packageId,
            productId = item.productId,
            productVersionId = published.productVersionId,
            activationId = item.activationId,
            packageHash = published.packageHash,
            contentVersion = published.contentVersion,
            fileName = "${published.packageId}-${published.packageHash}.$PACKAGE_EXTENSION",
            licenseEpoch = item.licenseEpoch,
            leaseSequence = lease.leaseSequence,
            leaseExpiresAt = lease.expiresAt,
            installedAt = now.toString(),
            deviceId = deviceId,
            compactLease = leaseCompact,
            encryptedAtRest = true,
        )
        stagingDirectory.mkdirs()
        val target = registry.packageFile(record)
        Files.move(downloadedFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        try {
            registry.recordInstalled(record, now)
        } catch (error: Exception) {
            target.delete()
            throw error
        }
        return record
    }

    /** Decrypts an installed sound package in memory, after checking its stored lease again. */
    fun loadInstalled(record: InstalledPackageRecord, centralVersionCode: Int): ByteArray {
        val identity = identityStore.getOrCreate()
        val lease = leaseVerifier.verify(
            record.compactLease,
            LeaseExpectations(
                activationId = record.activationId,
                deviceId = record.deviceId,
                deviceIdentityKeyId = identity.deviceIdentityKeyId,
                deviceKeyId = identity.deviceKeyId,
                productId = record.productId,
                productVersionId = record.productVersionId,
                packageHash = record.packageHash,
                licenseEpoch = record.licenseEpoch,
                minimumLeaseSequence = record.leaseSequence,
                centralVersionCode = centralVersionCode,
            ),
        )
        return open(registry.packageFile(record), record.packageHash, lease.wrappedDekBytes(), centralVersionCode) {
            require(it.packageId == record.packageId && it.productId == record.productId)
            require(it.productVersionId == record.productVersionId && it.contentVersion == record.contentVersion)
        }
    }

    /** Opens a downloaded skin with its free lease; the wrapped key is returned for reopenSkin. */
    fun openSkin(
        file: File,
        leaseCompact: String,
        deviceId: String,
        packageId: String,
        version: String,
        minimumCentralVersion: Int,
        maximumCentralVersion: Int?,
        packageHash: String,
        centralVersionCode: Int,
    ): OpenedSkin {
        val manifest = readContainer(file, packageHash).manifest
        val identity = identityStore.getOrCreate()
        val lease = leaseVerifier.verify(
            leaseCompact,
            LeaseExpectations(
                activationId = "",
                deviceId = deviceId,
                deviceIdentityKeyId = identity.deviceIdentityKeyId,
                deviceKeyId = identity.deviceKeyId,
                productId = manifest.productId,
                productVersionId = manifest.productVersionId,
                packageHash = packageHash,
                licenseEpoch = 0,
                minimumLeaseSequence = 0,
                centralVersionCode = centralVersionCode,
                skinInstall = true,
            ),
        )
        require(lease.productId == manifest.productId && lease.productVersionId == manifest.productVersionId)
        val wrapped = lease.wrappedDekBytes()
        val plaintext = open(file, packageHash, wrapped, centralVersionCode) {
            requireSkin(it, packageId, version, minimumCentralVersion, maximumCentralVersion)
        }
        return OpenedSkin(plaintext, manifest.productId, manifest.productVersionId, wrapped)
    }

    /** Reopens an installed skin with the wrapped key kept from openSkin. */
    fun reopenSkin(
        file: File,
        wrappedDek: ByteArray,
        packageId: String,
        productId: String,
        productVersionId: String,
        contentVersion: String,
        minimumCentralVersion: Int,
        maximumCentralVersion: Int?,
        packageHash: String,
        centralVersionCode: Int,
    ): ByteArray = open(file, packageHash, wrappedDek, centralVersionCode) {
        requireSkin(it, packageId, contentVersion, minimumCentralVersion, maximumCentralVersion)
        require(it.productId == productId && it.productVersionId == productVersionId)
    }

    private fun requireSkin(
        manifest: EvsPackageManifest,
        packageId: String,
        version: String,
        minimumCentralVersion: Int,
        maximumCentralVersion: Int?,
    ) {
        require(manifest.packageId == packageId && manifest.contentVersion == version)
        require(manifest.minimumCentralVersion == minimumCentralVersion)
        require(manifest.maximumCentralVersion == maximumCentralVersion)
    }

    /**
     * Checks the container (file hash, signed manifest, version range), unwraps the data key and
     * decrypts every chunk; expected checks the manifest against what the caller was promised.
     */
    private fun open(
        file: File,
        packageHash: String,
        wrappedDek: ByteArray,
        centralVersionCode: Int,
        expected: (EvsPackageManifest) -> Unit,
    ): ByteArray {
        val container = readContainer(file, packageHash)
        val manifest = container.manifest
        expected(manifest)
        require(centralVersionCode >= manifest.minimumCentralVersion &&
            (manifest.maximumCentralVersion == null || centralVersionCode <= manifest.maximumCentralVersion)) {
            "Central versionCode is outside the package compatibility range"
        }
        val identity = identityStore.getOrCreate()
        val dek = identityStore.unwrapDek(WrappedDeviceDek(RSA_OAEP_256, identity.deviceKeyId, wrappedDek))
        try {
            require(manifest.keyId == sha256Id(dek)) { "Package key does not match the lease" }
            val plaintext = decrypt(manifest, container.data, dek)
            if (sha256Id(plaintext) != manifest.packageSha256) {
                plaintext.fill(0)
                throw IllegalArgumentException("Package content digest does not match its manifest")
            }
            return plaintext
        } finally {
            dek.fill(0)
        }
    }

    private fun readContainer(file: File, packageHash: String): Container {
        val bytes = file.readBytes()
        require(sha256Hex(bytes) == packageHash) { "Package file digest does not match" }
        val buffer = ByteBuffer.wrap(bytes)
        require(bytes.size > MAGIC.size + 4 && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            "Package container magic is missing"
        }
        buffer.position(MAGIC.size)
        val manifestLength = buffer.int
        require(manifestLength in 2..MAX_MANIFEST_BYTES && manifestLength <= buffer.remaining()) {
            "Package manifest length is invalid"
        }
        val manifestBytes = ByteArray(manifestLength).also(buffer::get)
        val element = EvsCrypto.requireCanonicalJson(manifestBytes)
        val manifest = JSON.decodeFromJsonElement(EvsPackageManifest.serializer(), element)
        verifySignature(manifest, element)
        require(manifest.schemaVersion == SCHEMA_VERSION) { "Package schema is unsupported" }
        require(manifest.cipher == CIPHER) { "Package cipher is unsupported" }
        return Container(manifest, bytes.copyOfRange(buffer.position(), bytes.size))
    }

    private fun verifySignature(manifest: EvsPackageManifest, element: kotlinx.serialization.json.JsonElement) {
        val signature = manifest.signature
        require(signature.schemaVersion == SIGNATURE_SCHEMA && signature.domain == SIGNATURE_DOMAIN) {
            "Package signature format is unsupported"
        }
        require(signature.alg == "ES256") { "Package signature algorithm is unsupported" }
        val key = trustedKeys.packages[signature.kid] ?: error("Package signing key is not trusted")
        val unsigned = kotlinx.serialization.json.JsonObject(
            (element as kotlinx.serialization.json.JsonObject).filterKeys { it != "signature" },
        )
        EvsCrypto.verifyEs256P1363(
            "${signature.domain}\n${EvsCrypto.canonicalJson(unsigned)}".toByteArray(Charsets.UTF_8),
            EvsCrypto.decodeBase64Url(signature.value, 64),
            key,
        )
    }

    private fun decrypt(manifest: EvsPackageManifest, data: ByteArray, dek: ByteArray): ByteArray {
        val total = manifest.sections.sumOf { it.plaintextSize }
        require(total == manifest.sizeBytes && total in 0..MAX_PLAINTEXT_BYTES) { "Package size is invalid" }
        val plaintext = ByteArray(total.toInt())
        var position = 0
        val key = SecretKeySpec(dek, "AES")
        for (section in manifest.sections) {
            var sectionBytes = 0L
            section.chunks.forEachIndexed { index, chunk ->
                require(chunk.index == index) { "Package chunks are out of order" }
                require(chunk.aad == "${manifest.packageId}:${section.name}:${chunk.index}") { "Package chunk is misplaced" }
                require(chunk.ciphertextSize == chunk.plaintextSize + GCM_TAG_BYTES && chunk.plaintextSize >= 0)
                require(chunk.offset >= 0 && chunk.offset + chunk.ciphertextSize <= data.size) { "Package chunk is outside the file" }
                val ciphertext = data.copyOfRange(chunk.offset.toInt(), chunk.offset.toInt() + chunk.ciphertextSize)
                require(sha256Hex(ciphertext) == chunk.ciphertextSha256) { "Package chunk digest does not match" }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BYTES * 8, EvsCrypto.decodeBase64Url(chunk.nonce, 12)))
                cipher.updateAAD(chunk.aad.toByteArray(Charsets.UTF_8))
                val clear = cipher.doFinal(ciphertext)
                require(clear.size == chunk.plaintextSize && position + clear.size <= plaintext.size)
                clear.copyInto(plaintext, position)
                clear.fill(0)
                position += chunk.plaintextSize
                sectionBytes += chunk.plaintextSize
            }
            require(sectionBytes == section.plaintextSize) { "Package section size does not match" }
        }
        return plaintext
    }

    private fun LicenseLeasePayload.wrappedDekBytes(): ByteArray {
        require(wrappedDek.alg == RSA_OAEP_256)
        return EvsCrypto.decodeBase64Url(wrappedDek.ciphertext, 384)
    }

    private class Container(val manifest: EvsPackageManifest, val data: ByteArray)

    private companion object {
        const val PACKAGE_EXTENSION = "evsenc02"
        const val SCHEMA_VERSION = "branorel.evs-package/v2"
        const val SIGNATURE_SCHEMA = "branorel.evs-signature/v1"
        const val SIGNATURE_DOMAIN = "branorel.evs-package-manifest/v1"
        const val CIPHER = "AES-256-GCM"
        const val RSA_OAEP_256 = "RSA-OAEP-256"
        const val GCM_TAG_BYTES = 16
        const val MAX_MANIFEST_BYTES = 4 * 1024 * 1024
        const val MAX_PLAINTEXT_BYTES = 512L * 1024 * 1024
        val MAGIC = "EVSENC02".toByteArray(Charsets.US_ASCII)
        val JSON = Json { ignoreUnknownKeys = false; isLenient = false; explicitNulls = true }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun sha256Id(bytes: ByteArray): String = "sha256:${sha256Hex(bytes)}"
    }
}
