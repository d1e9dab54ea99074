/*
 * Builds the fixed set of EC public keys that verify signatures for licenses, packages and app
 * updates, each kept in a map keyed by its key id. fromBuildConfig calls singleKey once per role.
 * singleKey unwraps a Base64 layer to PEM text, then the PEM body to DER, and parses that,
 * throwing on any bad input.
 */
package app.branorel.central.platform.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

data class TrustedSigningKeys(
    val license: Map<String, PublicKey>,
    val packages: Map<String, PublicKey>,
    val appUpdates: Map<String, PublicKey>,
) {
    companion object {
        /**
         * Every call parses all three keys again, and one malformed key makes the whole
         * construction throw rather than yield a partial set.
         */
        fun fromBuildConfig(): TrustedSigningKeys = TrustedSigningKeys(
            license = singleKey(
                "vps-license-signing-v1",
                "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUZrd0V3WUhLb1pJemowQ0FRWUlLb1pJemowREFRY0RRZ0FFZHlpNVhxc1kvM3NzOEU3Q1hxeEU5dnhSZWtqSwowZFNoeXVya3VPN2lUNFgrV0JMNTRzL3ZMUWpveFNkaG14ZUhZWmZPUHFQNHlveG9YeUQ2V25odEN3PT0KLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0tCg==",
            ),
            packages = singleKey(
                "vps-package-signing-v1",
                "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUZrd0V3WUhLb1pJemowQ0FRWUlLb1pJemowREFRY0RRZ0FFZFJUQkRXemcvUEtzTVZJSTBOUERXN2M1TllYbgpmZzhvb0xmcUgvbmlPQkN6UE1CaCtXV2NqaUMrZ1N3aFY5NDBOMnJVZXMrRzZIYXMxRGl2dUh5V1ZnPT0KLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0tCg==",
            ),
            appUpdates = singleKey(
                "vps-app-update-signing-v1",
                "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUZrd0V3WUhLb1pJemowQ0FRWUlLb1pJemowREFRY0RRZ0FFVGhTcW8zYVhGSnBCQ1dvR3dsVmxuK0N5Q1RYZgpCOUJ3dlNlcDFCQ1k2OFZuMk9SdksrRlhpR2VDM0tHSUkvcU0ybndXQW1oTnU5aVdwQWhONU1TbGFBPT0KLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0tCg==",
            ),
        )

        // encodedPem is a Base64-encoded PEM document holding an X.509 EC public key
        private fun singleKey(kid: String, encodedPem: String): Map<String, PublicKey> {
            // A blank id or key throws IllegalArgumentException before any decoding.
            require(kid.isNotBlank()) { "Trusted signing key id is missing" }
            require(encodedPem.isNotBlank()) { "Trusted signing public key is missing" }
            val pem = String(Base64.decode(encodedPem, Base64.DEFAULT), Charsets.US_ASCII)
            // Dropping the armor lines that start with dashes and joining the rest leaves only the
            // body's Base64.
            val base64 = pem.lineSequence()
                .filterNot { it.startsWith("-----") }
                .joinToString("")
            val der = Base64.decode(base64, Base64.DEFAULT)
            // The result holds one entry, so a lookup by any other id finds nothing.
            return mapOf(kid to KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
        }
    }
}
