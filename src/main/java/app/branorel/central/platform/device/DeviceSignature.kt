/*
 * Holds a device signature's raw bytes with its key id and encoding.
 */
package app.branorel.central.platform.device

data class DeviceSignature(
  val keyId: String,
  val algorithm: String = ECDSA_SHA256_ALGORITHM,
  val format: String = ECDSA_DER_SIGNATURE_FORMAT,
  val bytes: ByteArray,
)
