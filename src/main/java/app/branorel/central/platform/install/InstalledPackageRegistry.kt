/*
 * Keeps a JSON registry of installed audio packages in audio/installed-packages.json, together
 * with per-activation high-water marks for lease sequence and license epoch and a persisted time
 * floor. Each public operation takes one process-wide lock, reads the whole document, validates or
 * derives a new state and rewrites it through write, and only then deletes package files. A crash
 * between those steps therefore leaves stray files rather than records that point at deleted
 * files. Time checks combine the wall clock, the persisted floor and an in-memory anchor advanced
 * by a monotonic counter. A registry below schema version 3 is emptied the first time it is read.
 */
package app.branorel.central.platform.install

import app.branorel.central.platform.crypto.LicenseLeasePayload
import app.branorel.central.platform.library.DeviceLibraryItem
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * monotonicMillis is only ever used as a difference from monotonicAnchorMillis, so where its count
 * starts does not matter.
 */
class InstalledPackageRegistry(
    rootDirectory: File,
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val audioDirectory = File(rootDirectory, "audio")
    private val packagesDirectory = File(audioDirectory, "packages")
    private val registryFile = File(audioDirectory, "installed-packages.json")
    // The anchor and its monotonic reading are always set together, by renewLease and by the first
    // effectiveNow call. They live only in memory, so each instance starts without an anchor.
    private var timeAnchor: Instant? = null
    private var monotonicAnchorMillis: Long = 0L

    // Falls back to 1 when the activation has no recorded sequence.
    fun minimumLeaseSequence(activationId: String): Long = synchronized(PROCESS_LOCK) {
        read().highestLeaseSequences[activationId] ?: 1L
    }

    fun highestLicenseEpoch(activationId: String): Int = synchronized(PROCESS_LOCK) {
        read().highestLicenseEpochs[activationId] ?: 0
    }

    // The packageFile call is made only for its checks: an unsafe filename throws before anything
    // is written. Equal lease sequence and epoch pass the requires, so the stored maxima never
    // decrease.
    fun recordInstalled(record: InstalledPackageRecord, observedAt: Instant = Instant.now()) = synchronized(PROCESS_LOCK) {
        packageFile(record)
        val document = read()
        require(record.leaseSequence >= (document.highestLeaseSequences[record.activationId] ?: 0L))
        require(record.licenseEpoch >= (document.highestLicenseEpochs[record.activationId] ?: 0))
        // Drops any entry sharing the packageId or the productId, so a product holds at most one
        // record. The replaced package's file is not deleted here, and removeObsoletePackageFiles
        // can collect it later.
        val updated = document.packages
            .filterNot { it.packageId == record.packageId || it.productId == record.productId }
            .plus(record)
            .sortedBy { it.productId }
        write(
            RegistryDocument(
                packages = updated,
                highestLeaseSequences = document.highestLeaseSequences + (record.activationId to record.leaseSequence),
                highestLicenseEpochs = document.highestLicenseEpochs + (record.activationId to record.licenseEpoch),
                trustedTimeFloor = latestTimestamp(document.trustedTimeFloor, observedAt),
            ),
        )
    }

    // The lease must match the record's activation, product, version, hash and exact epoch. A
    // different epoch is rejected, so only the sequence and expiry can change.
    fun renewLease(
        packageId: String,
        lease: LicenseLeasePayload,
        observedAt: Instant = Instant.now(),
        compactLease: String? = null,
    ): InstalledPackageRecord = synchronized(PROCESS_LOCK) {
        val document = read()
        val record = document.packages.singleOrNull { it.packageId == packageId }
            ?: error("Installed package is not registered")
        require(lease.activationId == record.activationId)
        require(lease.productId == record.productId)
        require(lease.productVersionId == record.productVersionId)
        // The lease carries the digest with a "sha256:" prefix, while the record stores it without
        // one.
        require(lease.packageSha256 == "sha256:${record.packageHash}")
        require(lease.licenseEpoch == record.licenseEpoch)
        // Equal sequences are accepted, so applying the same lease again succeeds.
        require(lease.leaseSequence >= record.leaseSequence)
        require(lease.leaseSequence >= (document.highestLeaseSequences[lease.activationId] ?: 0L))
        require(lease.licenseEpoch >= (document.highestLicenseEpochs[lease.activationId] ?: 0))
        val expiresAt = Instant.parse(lease.expiresAt)
        require(expiresAt.isAfter(observedAt))
        val updated = record.copy(
            leaseSequence = lease.leaseSequence,
            leaseExpiresAt = lease.expiresAt,
            compactLease = compactLease ?: record.compactLease,
        )
        val issuedAt = Instant.parse(lease.issuedAt)
        // Example: issuedAt 10:05 and observedAt 10:00 give a floor of 10:05. This value replaces
        // the stored floor directly and is not merged through latestTimestamp.
        val floor = maxOf(issuedAt, observedAt)
        write(
            document.copy(
                schemaVersion = 3,
                packages = document.packages.map { if (it.packageId == packageId) updated else it },
                highestLeaseSequences = document.highestLeaseSequences + (lease.activationId to lease.leaseSequence),
                highestLicenseEpochs = document.highestLicenseEpochs + (lease.activationId to lease.licenseEpoch),
                trustedTimeFloor = floor.toString(),
            ),
        )
        // Re-anchors the in-memory clock so that later effectiveNow calls measure elapsed time
        // from this floor.
        timeAnchor = floor
        monotonicAnchorMillis = monotonicMillis()
        updated
    }

    // Returns the records it removed and deletes their files after the write.
    fun reconcileAuthorizations(
        libraryItems: List<DeviceLibraryItem>,
        observedAt: Instant = Instant.now(),
    ): List<InstalledPackageRecord> = synchronized(PROCESS_LOCK) {
        val document = read()
        val itemsByActivation = libraryItems.associateBy { it.activationId }
        // A record survives only if an item with its activationId has the same productId and
        // licenseEpoch. A missing activation returns false, so that record is revoked. Example:
        // record epoch 2 against item epoch 3 is revoked. If several items share an activationId,
        // associateBy keeps the last one.
        val revoked = document.packages.filterNot { record ->
            val item = itemsByActivation[record.activationId] ?: return@filterNot false
            item.productId == record.productId && item.licenseEpoch == record.licenseEpoch
        }
        // Epochs are only raised, never lowered. Lease sequences are left unchanged.
        val retainedEpochs = document.highestLicenseEpochs.toMutableMap()
        libraryItems.forEach { item ->
            retainedEpochs[item.activationId] = maxOf(retainedEpochs[item.activationId] ?: 0, item.licenseEpoch)
        }
        val revokedIds = revoked.mapTo(mutableSetOf()) { it.packageId }
        val updated = document.copy(
            schemaVersion = 3,
            packages = document.packages.filterNot { it.packageId in revokedIds },
            highestLicenseEpochs = retainedEpochs,
            trustedTimeFloor = latestTimestamp(document.trustedTimeFloor, observedAt),
        )
        // Nothing is written when neither the packages nor the floor changed.
        if (updated != document) write(updated)
        revoked.forEach { runCatching { packageFile(it).delete() } }
        revoked
    }

    // Clears every record but keeps the high-water marks, then sweeps all .evs and .evsenc02
    // files, whether or not they were registered.
    fun removeAllPackages(observedAt: Instant = Instant.now()): List<InstalledPackageRecord> = synchronized(PROCESS_LOCK) {
        val document = read()
        val removed = document.packages
        write(
            document.copy(
                schemaVersion = 3,
                packages = emptyList(),
                trustedTimeFloor = latestTimestamp(document.trustedTimeFloor, observedAt),
            ),
        )
        removed.forEach { runCatching { packageFile(it).delete() } }
        packagesDirectory.listFiles().orEmpty().filter { file ->
            file.isFile && (file.extension.equals("evs", ignoreCase = true) || file.extension.equals("evsenc02", ignoreCase = true))
        }.forEach { it.delete() }
        removed
    }

    fun revokePackage(packageId: String, observedAt: Instant = Instant.now()): InstalledPackageRecord? = synchronized(PROCESS_LOCK) {
        val document = read()
        // An unknown packageId returns null without writing, so the floor is not advanced in that
        // case.
        val revoked = document.packages.singleOrNull { it.packageId == packageId } ?: return@synchronized null
        write(
            document.copy(
                schemaVersion = 3,
                packages = document.packages.filterNot { it.packageId == packageId },
                trustedTimeFloor = latestTimestamp(document.trustedTimeFloor, observedAt),
            ),
        )
        runCatching { packageFile(revoked).delete() }
        revoked
    }

    fun revokeAuthorizations(
        activationIds: Set<String>,
        productIds: Set<String> = emptySet(),
        observedAt: Instant = Instant.now(),
    ): List<InstalledPackageRecord> = synchronized(PROCESS_LOCK) {
        // The two sets are combined as a union. With both empty, the registry is not read.
        if (activationIds.isEmpty() && productIds.isEmpty()) return@synchronized emptyList()
        val document = read()
        val revoked = document.packages.filter { it.activationId in activationIds || it.productId in productIds }
        if (revoked.isEmpty()) return@synchronized emptyList()
        val revokedIds = revoked.mapTo(mutableSetOf()) { it.packageId }
        write(
            document.copy(
                schemaVersion = 3,
                packages = document.packages.filterNot { it.packageId in revokedIds },
                trustedTimeFloor = latestTimestamp(document.trustedTimeFloor, observedAt),
            ),
        )
        revoked.forEach { runCatching { packageFile(it).delete() } }
        revoked
    }

    // Resolves the files outside the lock, from records that activeRecords has already filtered.
    fun activePackageFiles(now: Instant = Instant.now()): List<File> = activeRecords(now).map(::packageFile)

    fun activeRecords(now: Instant = Instant.now()): List<InstalledPackageRecord> = synchronized(PROCESS_LOCK) {
        val document = read()
        // A null result means the wall clock is earlier than the persisted floor. In that case no
        // package counts as active.
        val effectiveNow = effectiveNow(document, now) ?: return@synchronized emptyList()
        // An unsafe filename or an unparsable expiry makes runCatching return false, so that
        // record is treated as inactive. This method never writes the floor.
        document.packages.filter { record ->
            record.encryptedAtRest &&
                record.compactLease.isNotBlank() &&
                record.deviceId.isNotBlank() &&
                runCatching { packageFile(record).isFile }.getOrDefault(false) &&
                runCatching { Instant.parse(record.leaseExpiresAt).isAfter(effectiveNow) }.getOrDefault(false)
        }
    }

    fun expiredRecords(now: Instant = Instant.now()): List<InstalledPackageRecord> = synchronized(PROCESS_LOCK) {
        val document = read()
        // When the clock is earlier than the floor, every record whose file still exists is
        // returned as expired.
        val effectiveNow = effectiveNow(document, now)
            ?: return@synchronized document.packages.filter { record ->
                runCatching { packageFile(record).isFile }.getOrDefault(false)
            }
        // Persists effectiveNow as the new floor when it is later, so a clock set back later on is
        // caught across restarts.
        observeTime(document, effectiveNow)
        document.packages.filter { record ->
            runCatching { packageFile(record).isFile }.getOrDefault(false) &&
                // A package with an unreadable lease fails closed to cleanup.
                runCatching { !Instant.parse(record.leaseExpiresAt).isAfter(effectiveNow) }.getOrDefault(true)
        }
    }

    fun records(): List<InstalledPackageRecord> = synchronized(PROCESS_LOCK) { read().packages }

    fun availableUpdateProductIds(libraryItems: List<DeviceLibraryItem>): Set<String> = synchronized(PROCESS_LOCK) {
        // Keyed by productId, which recordInstalled keeps unique.
        val installedByProduct = read().packages.associateBy { it.productId }
        // Products that are not installed are skipped. The linked set keeps the library's order.
        libraryItems.filter { item ->
            val installed = installedByProduct[item.productId] ?: return@filter false
            val published = item.publishedPackage
            installed.productVersionId != published.productVersionId ||
                installed.contentVersion != published.contentVersion ||
                installed.packageId != published.packageId ||
                installed.packageHash != published.packageHash
        }.mapTo(linkedSetOf()) { it.productId }
    }

    // Returns how many files were actually deleted. A file whose delete fails is not counted.
    fun removeObsoletePackageFiles(preservedPaths: Set<String> = emptySet()): Int = synchronized(PROCESS_LOCK) {
        val currentFileNames = read().packages.mapTo(mutableSetOf()) { it.fileName }
        // Paths are compared in canonical form, falling back to the absolute path when
        // canonicalization throws.
        val preserved = preservedPaths.mapTo(mutableSetOf()) { path ->
            runCatching { File(path).canonicalPath }.getOrElse { File(path).absolutePath }
        }
        packagesDirectory.listFiles().orEmpty().filter { file ->
            file.isFile &&
                (file.extension.equals("evs", ignoreCase = true) || file.extension.equals("evsenc02", ignoreCase = true)) &&
                file.name !in currentFileNames
        }.count { file ->
            val absolutePath = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }
            absolutePath !in preserved && file.delete()
        }
    }

    // Throws IllegalArgumentException rather than returning a path outside packagesDirectory.
    fun packageFile(record: InstalledPackageRecord): File {
        // Rejects blank names and names with separators, because File(name).name returns only the
        // last segment.
        require(record.fileName.isNotBlank() && File(record.fileName).name == record.fileName) {
            "Installed package filename is unsafe"
        }
        val packageFile = File(packagesDirectory, record.fileName).canonicalFile
        // Catches names that pass the first check. For example, ".." canonicalizes to the audio
        // directory, whose parent differs, so the call throws. Symbolic links are resolved by
        // canonicalFile before this comparison.
        require(packageFile.parentFile == packagesDirectory.canonicalFile) {
            "Installed package escaped its private directory"
        }
        return packageFile
    }

    // Example: with an anchor of 12:00:00 set at monotonic 1000, a monotonic reading of 6000 and a
    // wall clock of 12:00:02, the result is 12:00:05. A wall clock earlier than the persisted
    // floor returns null.
    private fun effectiveNow(document: RegistryDocument, wallNow: Instant): Instant? {
        val persistedFloor = document.trustedTimeFloor?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (persistedFloor != null && wallNow.isBefore(persistedFloor)) return null
        val monotonic = monotonicMillis()
        val anchor = timeAnchor
        if (anchor == null) {
            val floor = maxOf(wallNow, persistedFloor ?: wallNow)
            timeAnchor = floor
            monotonicAnchorMillis = monotonic
            return floor
        }
        // A counter that moved backwards is clamped to zero elapsed time.
        val elapsed = (monotonic - monotonicAnchorMillis).coerceAtLeast(0L)
        return maxOf(wallNow, persistedFloor ?: wallNow, anchor.plusMillis(elapsed))
    }

    private fun observeTime(document: RegistryDocument, observedAt: Instant) {
        val updatedFloor = latestTimestamp(document.trustedTimeFloor, observedAt)
        // Compares ISO strings. A parsable floor that is not advanced comes back as the identical
        // string, so nothing is written.
        if (updatedFloor != document.trustedTimeFloor) {
            write(document.copy(schemaVersion = 3, trustedTimeFloor = updatedFloor))
        }
    }

    private fun latestTimestamp(current: String?, candidate: Instant): String {
        // An unparsable stored floor is treated as absent, so the candidate wins.
        val currentInstant = current?.let { runCatching { Instant.parse(it) }.getOrNull() }
        return maxOf(currentInstant ?: candidate, candidate).toString()
    }

    private fun read(): RegistryDocument {
        // A missing file yields a default document without creating the file.
        if (!registryFile.isFile) return RegistryDocument()
        // Because ignoreUnknownKeys is false, an unknown field fails decoding, just as malformed
        // JSON does, and both fall back to a default document.
        val document = runCatching { JSON.decodeFromString<RegistryDocument>(registryFile.readText()) }
            .getOrDefault(RegistryDocument())
        if (document.schemaVersion >= 3) return document
        // Registries from older schema versions are treated as legacy cache: their
        // package files are deleted and the package list is reset.
        document.packages.forEach { runCatching { packageFile(it).delete() } }
        val upgraded = document.copy(
            schemaVersion = 3,
            packages = emptyList(),
        )
        // Persisting the upgrade means the wipe happens only once. The copy keeps the high-water
        // marks and the floor.
        write(upgraded)
        return upgraded
    }

    // The temporary file is fsynced before the rename, so the registry file is replaced only by
    // fully written content.
    private fun write(document: RegistryDocument) {
        audioDirectory.mkdirs()
        // Creating packagesDirectory here keeps the parent that packageFile compares against in
        // existence.
        packagesDirectory.mkdirs()
        val temporary = File(audioDirectory, ".${registryFile.name}.part")
        temporary.outputStream().use { output ->
            output.write(JSON.encodeToString(document).toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        runCatching {
            Files.move(
                temporary.toPath(),
                registryFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.getOrElse {
            // Fallback for filesystems that refuse an atomic move. It still replaces the existing
            // registry.
            Files.move(temporary.toPath(), registryFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        /**
         * Held in the companion, so every instance in the process shares it, even with different
         * roots. It does not coordinate between separate processes.
         */
        private val PROCESS_LOCK = Any()
        private val JSON = Json {
            ignoreUnknownKeys = false
            // Writes default-valued fields too, such as schemaVersion, so they are always present
            // in the stored JSON.
            encodeDefaults = true
        }
    }
}
