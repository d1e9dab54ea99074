/*
 * Contract for a device-bound identity. It can be fetched or created with an optional attestation
 * challenge, can sign challenges and unwrap wrapped data keys, and can be cleared.
 */
package app.branorel.central.platform.device

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

interface DeviceIdentityStore {
    fun getOrCreate(attestationChallenge: ByteArray? = null): DeviceIdentity

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun signChallenge(challenge: ByteArray): DeviceSignature

    fun unwrapDek(wrapped: WrappedDeviceDek): ByteArray

    fun clear()
}
