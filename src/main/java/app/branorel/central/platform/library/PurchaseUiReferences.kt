/*
 * Pairs a nullable product id with a nullable activation id.
 */
package app.branorel.central.platform.library

data class PurchaseUiReferences(val productId: String?, val activationId: String?)
