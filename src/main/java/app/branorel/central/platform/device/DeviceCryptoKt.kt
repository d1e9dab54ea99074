@file:JvmName("DeviceCryptoKt")

package app.branorel.central.platform.device

/** Prefix of device identity key ids. */
const val DEVICE_IDENTITY_KEY_ID_PREFIX = "sha256:"

/** Required signature algorithm for challenges. */
const val ECDSA_SHA256_ALGORITHM = "SHA256withECDSA"

/** Required DEK wrapping algorithm. */
const val RSA_OAEP_256_ALGORITHM = "RSA-OAEP-256"

/** RSA-3072 OAEP ciphertext length in bytes. */
const val RSA_3072_CIPHERTEXT_BYTES = 384

/** DEK length after unwrap. */
const val DEVICE_DEK_BYTES = 32

/** Signature format produced for challenge signatures. */
const val ECDSA_DER_SIGNATURE_FORMAT = "ASN.1 DER ECDSA (SEQUENCE of r and s), not JWS P1363"
