/*
 * Holds one catalog product as a serializable value: identity and text, category, optional vehicle
 * and visual assets, status and rights fields, a minimum and optional maximum central version, and
 * prices as whole cents.
 */
package app.branorel.central.platform.catalog

import kotlinx.serialization.Serializable

/**
 * Properties without defaults, such as publicId, status, version and minCentralVersion, must be
 * present when decoding, or decoding fails; any other property may be absent and then becomes
 * null, false or an empty list.
 */
@Serializable
data class CatalogProduct(
    val publicId: String,
    val slug: String,
    val name: String,
    val description: String,
    val category: String,
    val sourceVehicleId: String? = null,
    val sourceKind: String? = null,
    val accentColor: String? = null,
    val sampleRate: Int? = null,
    val rpmMin: Int? = null,
    val rpmMax: Int? = null,
    val vehicle: CatalogVehicle? = null,
    val status: String,
    val modality: String,
    val rightsStatus: String,
    val subscriptionEligible: Boolean = false,
    val version: String,
    val minCentralVersion: Int,
    val maxCentralVersion: Int? = null,
    val priceBrlCents: Long? = null,
    val priceUsdCents: Long? = null,
    val thumbnailUrl: String? = null,
    val visualAssets: CatalogVisualAssets? = null,
    val previewUrl: String? = null,
    val tags: List<String> = emptyList(),
    val prices: List<CatalogPrice> = emptyList(),
    val gallery: List<CatalogAsset> = emptyList(),
    val promotionalAssets: List<CatalogAsset> = emptyList(),
)
