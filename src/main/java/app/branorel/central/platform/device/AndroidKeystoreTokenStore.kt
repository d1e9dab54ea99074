/*
 * Stores DeviceTokens as JSON encrypted with an AES-256-GCM key that is generated inside the
 * Android Keystore. The result is kept in a private SharedPreferences entry as Base64 of the IV
 * followed by the ciphertext. write packs and saves, read unpacks and decrypts with the same fixed
 * associated data, and clear removes the entry. All three share one lock, so within this instance
 * a read never runs while a write is in progress. The key is created on first use by either path.
 */
package app.branorel.central.platform.device

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json

/** Protects the device-session tokens with a non-exportable Android Keystore AES-GCM key. */
class AndroidKeystoreTokenStore(
    context: Context,
    private val json: Json = Json.Default,
) : DeviceTokenStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    private val lock = Any()

    override fun read(): DeviceTokens? = synchronized(lock) {
        val encoded = preferences.getString(ENCRYPTED_TOKENS, null) ?: return null
        runCatching {
            val packed = Base64.decode(encoded, Base64.NO_WRAP)
            // The packed value must hold the 12-byte IV plus at least one more byte; a shorter
            // value throws IllegalArgumentException, which the handler below treats as corrupt
            // data.
            require(packed.size > IV_LENGTH_BYTES)
            val iv = packed.copyOfRange(0, IV_LENGTH_BYTES)
            val ciphertext = packed.copyOfRange(IV_LENGTH_BYTES, packed.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(TAG_BITS, iv))
            // The tag check fails unless these associated-data bytes match the ones used in write.
            cipher.updateAAD(AAD)
            val plaintext = cipher.doFinal(ciphertext)
            try {
                json.decodeFromString(DeviceTokens.serializer(), plaintext.decodeToString())
            } finally {
                // Zeroes the decrypted JSON bytes whether or not parsing succeeds.
                plaintext.fill(0)
            }
        }.getOrElse { cause ->
            if (cause is GeneralSecurityException || cause is IllegalArgumentException) {
                preferences.edit().remove(ENCRYPTED_TOKENS).apply()
                null
            } else {
                throw cause
            }
        }
    }

    override fun write(tokens: DeviceTokens) {
        synchronized(lock) {
            val plaintext = json.encodeToString(DeviceTokens.serializer(), tokens).encodeToByteArray()
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                    // No IV is passed here: the key requires randomized encryption, so the cipher
                    // picks a fresh IV, which is read back below.
                    init(Cipher.ENCRYPT_MODE, getOrCreateKey())
                    updateAAD(AAD)
                }
                val ciphertext = cipher.doFinal(plaintext)
                // The layout is IV then ciphertext with its appended tag, e.g. 12 + n + 16 bytes
                // for n plaintext bytes, which matches the split in read.
                val packed = ByteArray(cipher.iv.size + ciphertext.size)
                cipher.iv.copyInto(packed, 0)
                ciphertext.copyInto(packed, cipher.iv.size)
                preferences.edit()
                    .putString(ENCRYPTED_TOKENS, Base64.encodeToString(packed, Base64.NO_WRAP))
                    .apply()
            } finally {
                plaintext.fill(0)
            }
        }
    }

    override fun clear() {
        synchronized(lock) {
            preferences.edit().remove(ENCRYPTED_TOKENS).apply()
        }
    }

    private fun getOrCreateKey(): SecretKey {
        // Loads the keystore on each call and returns the existing key under the alias. A key is
        // generated only when none exists.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        // The generated key is kept in the keystore under the alias, so later calls find it
        // instead of generating a new one.
        return generator.generateKey()
    }

    private companion object {
        const val PREFERENCES_NAME = "branorel_protected_session"
        const val ENCRYPTED_TOKENS = "tokens_aes_gcm_v1"
        const val KEY_ALIAS = "branorel_device_session_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_LENGTH_BYTES = 12
        const val TAG_BITS = 128
        val AAD = "app.branorel.central:device-session:v1".encodeToByteArray()
    }
}
