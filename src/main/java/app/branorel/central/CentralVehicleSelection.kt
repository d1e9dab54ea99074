/*
 * Builds the garage's vehicle cards: each catalog product joined with what this device holds for
 * it (its installed sound among AudioAssets' presets, whether the account owns it, a pending
 * licence check, a newer version). Also loads vehicle artwork for a path through
 * RemoteCatalogArtwork, returning null when unavailable.
 */
package app.branorel.central

import android.content.Context
import android.graphics.Bitmap
import app.branorel.central.audio.AudioAssets
import app.branorel.central.audio.AudioPreset
import app.branorel.central.platform.PlatformUiState
import app.branorel.central.platform.catalog.CatalogProduct
import app.branorel.central.platform.install.InstalledPackageRegistry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAssetVehicleArtwork(context: Context, path: String): Bitmap? {
    // RemoteCatalogArtwork.load blocks on the network, so it runs off the caller's thread.
    return withContext(Dispatchers.IO) { RemoteCatalogArtwork.load(context, path) }
}

/** An installed sound: its preset and the content version its package carries. */
internal data class InstalledSound(val preset: AudioPreset.Samples, val contentVersion: String)

/**
 * The installed sound of each product id, for the packages that AudioAssets lists and may
 * activate. Reads files; call it off the main thread.
 */
internal fun loadInstalledSounds(context: Context): Map<String, InstalledSound> {
    val registry = InstalledPackageRegistry(context.filesDir)
    val presets = AudioAssets.load(context).filterIsInstance<AudioPreset.Samples>()
        .filter { AudioAssets.canActivate(context, it) }
    return registry.records().mapNotNull { record ->
        val file = runCatching { registry.packageFile(record).canonicalFile }.getOrNull() ?: return@mapNotNull null
        val preset = presets.firstOrNull { runCatching { File(it.dir).canonicalFile }.getOrNull() == file }
            ?: return@mapNotNull null
        record.productId to InstalledSound(preset, record.contentVersion)
    }.toMap()
}

/** Whether a product's sound can play now, and whether it is still to be bought. */
internal fun catalogItemAccess(
    productId: String,
    installed: Boolean,
    platform: PlatformUiState,
): CatalogItemAccess = CatalogItemAccess(
    soundAvailable = installed && productId !in platform.licenseValidationProductIds,
    purchaseAvailable = !installed && platform.libraryItems.none { it.productId == productId },
)

internal fun centralVehicleEntries(
    context: Context,
    products: List<CatalogProduct>,
    installed: Map<String, InstalledSound>,
    platform: PlatformUiState,
    labels: BranoRelGarageLabels,
): List<CentralVehicleEntry> = products.map { product ->
    val id = product.publicId
    val sound = installed[id]
    val access = catalogItemAccess(id, sound != null, platform)
    val owned = platform.libraryItems.any { it.productId == id }
    val reason = when {
        id in platform.licenseValidationProductIds -> R.string.catalog_license_validation_required
        sound == null && owned -> R.string.catalog_purchase_pending_install
        sound == null && !access.purchaseAvailable -> R.string.catalog_sound_not_installed
        else -> null
    }
    val vehicle = product.vehicle
    val specs = listOfNotNull(
        vehicle?.engine?.takeIf { it.isNotBlank() }?.let { BranoRelVehicleSpec("engine", labels.specEngine, it, BranoRelVehicleSpecIcon.Engine) },
        vehicle?.displacement?.takeIf { it.isNotBlank() }?.let { BranoRelVehicleSpec("displacement", labels.specDisplacement, it, BranoRelVehicleSpecIcon.Displacement) },
        vehicle?.aspiration?.takeIf { it.isNotBlank() }?.let { BranoRelVehicleSpec("aspiration", labels.specAspiration, it, BranoRelVehicleSpecIcon.Aspiration) },
        vehicle?.powerHp?.let { BranoRelVehicleSpec("power", labels.specPower, "$it ${appText(context, "cv", "hp")}", BranoRelVehicleSpecIcon.Power) },
        vehicle?.topSpeedKmh?.let { BranoRelVehicleSpec("top_speed", labels.specTopSpeed, "$it km/h", BranoRelVehicleSpecIcon.TopSpeed) },
        vehicle?.gears?.let { BranoRelVehicleSpec("gears", labels.specGears, it.toString(), BranoRelVehicleSpecIcon.Gears) },
        vehicle?.drivetrain?.takeIf { it.isNotBlank() }?.let { BranoRelVehicleSpec("drivetrain", labels.specDrivetrain, it, BranoRelVehicleSpecIcon.Drivetrain) },
    )
    CentralVehicleEntry(
        id = id,
        preset = sound?.preset,
        vehicle = BranoRelVehicleUi(
            id = id,
            brand = vehicle?.manufacturer.orEmpty(),
            model = product.name,
            specs = specs,
            tagline = product.description,
            artwork = BranoRelVehicleArtwork(
                hero = product.visualAssets?.heroUrl,
                thumbnail = product.visualAssets?.thumbnailUrl ?: product.thumbnailUrl,
                brandLogo = product.visualAssets?.logoUrl,
            ),
            soundAvailable = access.soundAvailable,
            purchaseAvailable = access.purchaseAvailable,
            downloadAvailable = sound == null && owned,
            updateAvailable = id in platform.availableUpdateProductIds,
            unavailableReason = reason?.let(context::getString),
        ),
        productPublicId = id,
        contentVersion = sound?.contentVersion,
    )
}
