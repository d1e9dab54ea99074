/*
 * Plain holder tying ciphertext bytes to their algorithm name and deviceKeyId.
 */
package app.branorel.central.platform.device

data class WrappedDeviceDek(
    val algorithm: String,
    val deviceKeyId: String,
    val ciphertext: ByteArray,
)
