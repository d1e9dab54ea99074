/*
 * Keeps three observable lists: remote catalog items, catalog categories and summaries of
 * installed skins. The installed list is backed by skins/installed.json under filesDir and by
 * encrypted package files in skins/packages. download gets a catalog entry, a lease and a ticket,
 * downloads and opens the package, records it and registers its unpacked manifest with
 * WebSkinAvailability. reopen later rebuilds those registrations from the records and their stored
 * wrapped keys. restoreLocal does this rebuild once per process, refresh repeats it and then loads
 * the catalog when a device id and token exist, and forgetAccountContent wipes the files, flows
 * and settings.
 */
package app.branorel.central.webskin

import android.content.Context
import android.util.Base64
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.platform.CentralPlatform
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

object SkinLibrary {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Limits restoreLocal to one run per process; forgetAccountContent also sets it, so a later
     * restoreLocal does not reload records it has just deleted.
     */
    private val localRestored = AtomicBoolean(false)
    private val mutableRemote = MutableStateFlow<List<RemoteSkinItem>>(emptyList())
    val remote: StateFlow<List<RemoteSkinItem>> = mutableRemote.asStateFlow()
    private val mutableCategories = MutableStateFlow<List<RemoteSkinCategory>>(emptyList())
    val categories: StateFlow<List<RemoteSkinCategory>> = mutableCategories.asStateFlow()
    private val mutableInstalled = MutableStateFlow<List<InstalledSkinSummary>>(emptyList())
    val installed: StateFlow<List<InstalledSkinSummary>> = mutableInstalled.asStateFlow()

    /**
     * Deletes the skin files before refreshing availability, so the refresh sees an empty disk.
     * Of the cluster's preferences only the chosen dashboard goes, since it may name a skin just
     * deleted; the recovery and ADAS journals kept beside it stay.
     */
    fun forgetAccountContent(context: Context) {
        val appContext = context.applicationContext
        File(appContext.filesDir, "skins").deleteRecursively()
        mutableInstalled.value = emptyList()
        mutableRemote.value = emptyList()
        mutableCategories.value = emptyList()
        localRestored.set(true)
        WebSkinMemory.forgetDownloaded()
        WebSkinAvailability.refresh(appContext)
        ClusterPreferences(appContext).dashboard = null
        WebSkinSettingsStore.forget()
    }

    fun restoreLocal(context: Context) {
        // compareAndSet lets only the first caller through, even when calls run concurrently.
        if (!localRestored.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        WebSkinAvailability.refresh(appContext)
        reopen(appContext, CentralPlatform.create(appContext))
        publishInstalled(appContext)
    }

    suspend fun refresh(context: Context) {
        WebSkinAvailability.refresh(context)
        val platform = CentralPlatform.create(context)
        // Without a device id or a stored token, only the local summaries are published; reopen
        // and the catalog fetch are skipped, and remote and categories keep their previous values.
        if (platform.offlineState.read().deviceId.isBlank() || platform.tokenStore.read() == null) {
            publishInstalled(context)
            return
        }
        reopen(context, platform)
        publishInstalled(context)
        // A failed catalog call becomes null, so remote and categories are set to empty lists
        // rather than the error propagating.
        val catalog = runCatching { platform.api.skinCatalog() }.getOrNull()
        mutableRemote.value = catalog?.items.orEmpty()
        mutableCategories.value = catalog?.categories.orEmpty()
    }

    /**
     * Any failure from the platform or the API returns null.
     */
    suspend fun screenshot(context: Context, skinId: String): ByteArray? =
        runCatching { CentralPlatform.create(context).api.skinScreenshot(skinId) }.getOrNull()

    /**
     * Unlike refresh, this lets failures propagate: a blank device id fails require, first throws
     * if no catalog item matches skinId, and download or install errors are not caught.
     */
    suspend fun download(context: Context, skinId: String, onProgress: (Long, Long) -> Unit = { _, _ -> }) {
        val platform = CentralPlatform.create(context)
        val deviceId = platform.offlineState.read().deviceId
        require(deviceId.isNotBlank())
        val item = platform.api.skinCatalog().items.first { it.id == skinId }
        val lease = platform.api.issueSkinLease(skinId).lease
        val ticket = platform.api.authorizeSkinDownload(skinId)
        val file = platform.packageDownloader.download(
            ticket,
            "evsecskin2",
            File(context.filesDir, "skins/packages"),
            onProgress
        )
        // Reports completion using the catalog size, whatever the downloader reported last.
        onProgress(item.sizeBytes, item.sizeBytes)
        // The package is the one the ticket names: the downloader names its file after the
        // ticket's package id and hash, and the record below keeps them so reopen finds that file.
        val package2 = platform.packageInstaller.openSkin(
            file,
            lease,
            deviceId,
            ticket.packageId,
            item.version,
            item.minimumCentralVersion,
            item.maximumCentralVersion,
            ticket.packageHash,
            32
        )
        // finally zero-fills the decrypted bytes and the wrapped key even when unpacking or
        // writing the record throws.
        try {
            val manifest = EvSkinPackage.unpack(package2.plaintext)
            // Stored as Base64 with NO_WRAP, the same flag reopen uses to decode it.
            val storedDek = Base64.encodeToString(package2.wrappedDek, Base64.NO_WRAP)
            writeRecord(
                context,
                InstalledSkin(
                    skinId,
                    item.name,
                    ticket.packageId,
                    package2.productId,
                    package2.productVersionId,
                    item.version,
                    ticket.packageHash,
                    item.minimumCentralVersion,
                    item.maximumCentralVersion,
                    storedDek
                )
            )
            WebSkinAvailability.remember(BundledWebSkin(skinId, item.name), manifest)
        } finally {
            package2.plaintext.fill(0)
            package2.wrappedDek.fill(0)
        }
    }

    private fun reopen(context: Context, platform: CentralPlatform) {
        // Skins already known to WebSkinAvailability are skipped, so repeated calls do not reopen
        // them.
        readRecords(context).forEach { record ->
            if (!WebSkinAvailability.knows(record.skinId)) {
                /**
                 * A package is found by packageId-packageHash; if that file is missing, the record
                 * is left unregistered without an error.
                 */
                val file = File(context.filesDir, "skins/packages/${record.packageId}-${record.packageHash}.evsecskin2")
                if (file.isFile) {
                    val storedDek = Base64.decode(record.wrappedDek, Base64.NO_WRAP)
                    val plaintext = runCatching {
                        platform.packageInstaller.reopenSkin(
                            file,
                            storedDek,
                            record.packageId,
                            record.productId,
                            record.productVersionId,
                            record.contentVersion,
                            record.minimumCentralVersion,
                            record.maximumCentralVersion,
                            record.packageHash,
                            32
                        )
                    }.getOrNull()
                    // The decoded key is zeroed whether or not reopening succeeded.
                    storedDek.fill(0)
                    if (plaintext != null) {
                        val manifest = runCatching { EvSkinPackage.unpack(plaintext) }.getOrNull()
                        plaintext.fill(0)
                        if (manifest != null) {
                            WebSkinAvailability.remember(BundledWebSkin(record.skinId, record.name), manifest)
                        }
                    }
                }
            }
        }
    }

    private fun readRecords(context: Context): List<InstalledSkin> {
        val file = File(context.filesDir, "skins/installed.json")
        // A missing file and an unparsable file both give an empty list.
        if (!file.isFile) return emptyList()
        return runCatching {
            json.decodeFromString(InstalledSkinFile.serializer(), file.readText()).skins
        }.getOrDefault(emptyList())
    }

    private fun writeRecord(context: Context, record: InstalledSkin) {
        val directory = File(context.filesDir, "skins").apply { mkdirs() }
        // The old record is read before the rewrite, so that a changed packageId or packageHash
        // can still delete the package file it replaced.
        val oldRecord = readRecords(context).firstOrNull { it.skinId == record.skinId }
        // Drops any entry with the same skinId and appends the new record at the end, so each
        // skinId appears at most once.
        val updated = (readRecords(context).filter { it.skinId != record.skinId } + record)
        File(directory, "installed.json").writeText(
            json.encodeToString(InstalledSkinFile.serializer(), InstalledSkinFile(updated))
        )
        if (oldRecord != null && (oldRecord.packageId != record.packageId || oldRecord.packageHash != record.packageHash)) {
            File(context.filesDir, "skins/packages/${oldRecord.packageId}-${oldRecord.packageHash}.evsecskin2").delete()
        }
        publishInstalled(context)
    }

    private fun publishInstalled(context: Context) {
        // Summaries carry only the id, content version, package id and hash, never the wrapped
        // key.
        mutableInstalled.value = readRecords(context).map { record ->
            InstalledSkinSummary(record.skinId, record.contentVersion, record.packageId, record.packageHash)
        }
    }
}

/** Whether an installed package differs from the remote one in version, package id, or hash. */
fun skinPackageDiffers(
    installedVersion: String,
    installedPackageId: String,
    installedHash: String,
    remoteVersion: String,
    remotePackageId: String,
    remoteHash: String,
): Boolean =
    installedVersion != remoteVersion ||
        installedPackageId != remotePackageId ||
        installedHash != remoteHash
