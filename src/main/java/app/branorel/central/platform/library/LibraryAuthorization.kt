/*
 * Derives owned product ids, clears purchase references once an activation exists, and rechecks a
 * download item against a fresh list.
 */
package app.branorel.central.platform.library

public fun authoritativeOwnedProductIds(items: List<DeviceLibraryItem>): Set<String> =
    items.mapTo(linkedSetOf()) { it.productId }

public fun clearFulfilledPurchaseReferences(
    productId: String?,
    activationId: String?,
): PurchaseUiReferences =
    if (activationId != null) PurchaseUiReferences(null, null)
    else PurchaseUiReferences(productId, null)

/**
 * Data-class equality compares every field, so no match or duplicate matches both return null.
 */
public fun revalidatedDownloadItem(
    expected: DeviceLibraryItem,
    authoritativeItems: List<DeviceLibraryItem>,
): DeviceLibraryItem? = authoritativeItems.singleOrNull { it == expected }
