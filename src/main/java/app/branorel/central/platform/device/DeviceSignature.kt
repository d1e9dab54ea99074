/*
 * Holds a device signature's raw bytes with its key id and encoding.
 */
package app.branorel.central.platform.device

data class DeviceSignature(
  val keyId: String,
  val algorithm: String = "SHA256withECDSA",
  val format: String = "ASN.1 DER ECDSA (SEQUENCE of r and s), not JWS P1363",
  val bytes: ByteArray,
)
