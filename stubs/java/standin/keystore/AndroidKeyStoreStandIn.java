/*
 * Stand-in for the "AndroidKeyStore" JCA provider: the device's secure key storage, which a JVM
 * and Robolectric do not have. It keeps keys in this process's memory and answers the calls the
 * app's identity and token stores make:
 * - KeyStore "AndroidKeyStore": load(null), containsAlias, getCertificate(Chain), getEntry/getKey,
 *   deleteEntry, aliases;
 * - KeyPairGenerator "EC" (P-256) and "RSA" (3072) from a KeyGenParameterSpec: with an attestation
 *   challenge the certificate chain is [key certificate, stand-in attestation root] and the key
 *   certificate carries the challenge under the key attestation extension id (as a plain OCTET
 *   STRING, not the full attestation record); without one it is a single self-signed certificate;
 * - KeyGenerator "AES" (256-bit, for AES/GCM with a cipher-chosen IV);
 * - KeyFactory "EC"/"RSA" getKeySpec(key, KeyInfo): a key inside a trusted environment;
 * - Signature SHA256withECDSA and Cipher RSA/ECB/OAEPPadding and AES/GCM/NoPadding for its own
 *   keys, chosen by the JCA when a caller hands one of them in.
 * Private and secret keys are never exportable: getEncoded() and getFormat() return null.
 * The host installs it (tests, the start command) with install(); the app's code never does.
 */
package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final ASN1ObjectIdentifier KEY_ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();
    private static KeyPair attestationRoot;
    private static X509Certificate attestationRootCertificate;

    /** (Re)installs the provider with an empty key store, as on a freshly set up device. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        KEYS.clear();
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for Android's hardware-backed key store");
        putService(new StandInService(this, "KeyStore", NAME, () -> new StoreSpi()));
        putService(new StandInService(this, "KeyPairGenerator", "EC", () -> new PairGenerator("EC")));
        putService(new StandInService(this, "KeyPairGenerator", "RSA", () -> new PairGenerator("RSA")));
        putService(new StandInService(this, "KeyGenerator", "AES", () -> new AesGenerator()));
        putService(new StandInService(this, "KeyFactory", "EC", () -> new InfoFactory()));
        putService(new StandInService(this, "KeyFactory", "RSA", () -> new InfoFactory()));
        putService(new StandInService(this, "Signature", "SHA256withECDSA", () -> new HiddenKeySignature("SHA256withECDSA")));
        putService(new StandInService(this, "Cipher", "RSA/ECB/OAEPPadding", () -> new HiddenKeyCipher("RSA/ECB/OAEPPadding")));
        putService(new StandInService(this, "Cipher", "AES/GCM/NoPadding", () -> new HiddenKeyCipher("AES/GCM/NoPadding")));
    }

    private interface Factory { Object create() throws Exception; }

    /** Builds its SPIs directly; Signature and Cipher take only this provider's own keys. */
    private static final class StandInService extends Provider.Service {
        private final Factory factory;

        StandInService(Provider provider, String type, String algorithm, Factory factory) {
            super(provider, type, algorithm, AndroidKeyStoreStandIn.class.getName() + "$" + type, null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                return factory.create();
            } catch (Exception e) {
                throw new NoSuchAlgorithmException(e);
            }
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            String type = getType();
            if (type.equals("Signature") || type.equals("Cipher")) return parameter instanceof HiddenKey;
            return true;
        }
    }

    private static final class StoredKey {
        final String alias;
        final String algorithm;
        final Key key;
        final Certificate[] chain;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        StoredKey(String alias, String algorithm, Key key, Certificate[] chain, KeyGenParameterSpec spec) {
            this.alias = alias;
            this.algorithm = algorithm;
            this.key = key;
            this.chain = chain;
            this.spec = spec;
        }
    }

    /** A key that stays inside the store: only its alias and algorithm are visible. */
    public abstract static class HiddenKey implements Key {
        final String alias;
        final String algorithm;

        HiddenKey(String alias, String algorithm) {
            this.alias = alias;
            this.algorithm = algorithm;
        }

        Key material() throws InvalidKeyException {
            StoredKey stored = KEYS.get(alias);
            if (stored == null) throw new InvalidKeyException("Key " + alias + " was deleted");
            return stored.key;
        }

        @Override public String getAlgorithm() { return algorithm; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class HiddenPrivateKey extends HiddenKey implements PrivateKey {
        HiddenPrivateKey(String alias, String algorithm) { super(alias, algorithm); }
    }

    public static final class HiddenSecretKey extends HiddenKey implements SecretKey {
        HiddenSecretKey(String alias, String algorithm) { super(alias, algorithm); }
    }

    private static Key hiddenFor(StoredKey stored) {
        return stored.key instanceof SecretKey
            ? new HiddenSecretKey(stored.alias, stored.algorithm)
            : new HiddenPrivateKey(stored.alias, stored.algorithm);
    }

    public static final class StoreSpi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : hiddenFor(stored);
        }
        @Override public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protection) {
            // The device's store needs no password: an entry is handed out as a hidden key.
            StoredKey stored = KEYS.get(alias);
            if (stored == null) return null;
            Key key = hiddenFor(stored);
            return key instanceof SecretKey
                ? new java.security.KeyStore.SecretKeyEntry((SecretKey) key)
                : new java.security.KeyStore.PrivateKeyEntry((PrivateKey) key, stored.chain.clone());
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null || stored.chain == null ? null : stored.chain.clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        @Override public Date engineGetCreationDate(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : stored.created;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are generated inside the store");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are generated inside the store");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (StoredKey stored : KEYS.values()) {
                if (stored.chain != null && stored.chain[0].equals(cert)) return stored.alias;
            }
            return null;
        }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The store cannot be exported");
        }
        @Override public void engineLoad(java.io.InputStream stream, char[] password) {
            // Nothing to read: the keys live in this process.
        }
    }

    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) { this.algorithm = algorithm; }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Use a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator real = KeyPairGenerator.getInstance(algorithm);
                if (spec.getAlgorithmParameterSpec() != null) real.initialize(spec.getAlgorithmParameterSpec());
                else real.initialize(algorithm.equals("EC") ? 256 : spec.getKeySize());
                KeyPair pair = real.generateKeyPair();
                Certificate[] chain = certificateChain(spec, pair);
                StoredKey stored = new StoredKey(spec.getKeystoreAlias(), algorithm, pair.getPrivate(), chain, spec);
                KEYS.put(stored.alias, stored);
                return new KeyPair(pair.getPublic(), new HiddenPrivateKey(stored.alias, algorithm));
            } catch (Exception e) {
                throw new java.security.ProviderException("Key generation failed", e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Use a KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Use a KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator real = KeyGenerator.getInstance("AES");
                real.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                StoredKey stored = new StoredKey(spec.getKeystoreAlias(), "AES", real.generateKey(), null, spec);
                KEYS.put(stored.alias, stored);
                return new HiddenSecretKey(stored.alias, "AES");
            } catch (NoSuchAlgorithmException e) {
                throw new java.security.ProviderException(e);
            }
        }
    }

    /** getKeySpec(key, KeyInfo.class): every key here lives in a trusted execution environment. */
    public static final class InfoFactory extends KeyFactorySpi {
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Not supported");
        }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are generated inside the store");
        }
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!(key instanceof HiddenKey) || !KeyInfo.class.isAssignableFrom(keySpec)) {
                throw new InvalidKeySpecException("Only KeyInfo of this store's keys");
            }
            StoredKey stored = KEYS.get(((HiddenKey) key).alias);
            if (stored == null) throw new InvalidKeySpecException("Key was deleted");
            KeyGenParameterSpec spec = stored.spec;
            int size = stored.algorithm.equals("EC") ? 256 : spec.getKeySize();
            return (T) new KeyInfo(
                stored.alias, true, KeyProperties.ORIGIN_GENERATED, size,
                null, null, null, spec.getPurposes(),
                spec.getEncryptionPaddings(), spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(),
                false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1);
        }
        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Not supported");
        }
    }

    /** Signs with a stored EC key through a standard provider; the key never leaves the store. */
    public static final class HiddenKeySignature extends SignatureSpi {
        private final String algorithm;
        private Signature delegate;

        HiddenKeySignature(String algorithm) { this.algorithm = algorithm; }

        @Override protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("Verify with the public key through any provider");
        }
        @Override protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof HiddenPrivateKey)) throw new InvalidKeyException("Not a key of this store");
            try {
                delegate = Signature.getInstance(algorithm);
                delegate.initSign((PrivateKey) ((HiddenKey) privateKey).material());
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
        }
        @Override protected void engineUpdate(byte b) throws SignatureException { delegate.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { delegate.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return delegate.sign(); }
        @Override protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("Not supported");
        }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) { }
        @Override @Deprecated protected Object engineGetParameter(String param) { return null; }
    }

    /**
     * Runs a cipher with a stored key through a standard provider. As on a device, AES/GCM keys
     * need randomized encryption: an encryption may not bring its own IV.
     */
    public static final class HiddenKeyCipher extends CipherSpi {
        private final String transformation;
        private Cipher delegate;

        HiddenKeyCipher(String transformation) { this.transformation = transformation; }

        private Key unwrap(int mode, Key key, boolean withParameters) throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof HiddenKey)) throw new InvalidKeyException("Not a key of this store");
            if (transformation.startsWith("AES") && mode == Cipher.ENCRYPT_MODE && withParameters) {
                throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            try {
                delegate = Cipher.getInstance(transformation);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new InvalidKeyException(e);
            }
            return ((HiddenKey) key).material();
        }

        @Override protected void engineSetMode(String mode) throws NoSuchAlgorithmException { }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException { }
        @Override protected int engineGetBlockSize() { return delegate == null ? 0 : delegate.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return delegate.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return delegate == null ? null : delegate.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return delegate == null ? null : delegate.getParameters(); }

        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                Key material = unwrap(opmode, key, false);
                delegate.init(opmode, material, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            Key material = unwrap(opmode, key, params != null);
            delegate.init(opmode, material, params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            Key material = unwrap(opmode, key, params != null);
            delegate.init(opmode, material, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int off, int len) { return delegate.update(input, off, len); }
        @Override protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff) throws ShortBufferException {
            return delegate.update(input, off, len, output, outOff);
        }
        @Override protected void engineUpdateAAD(byte[] src, int offset, int len) { delegate.updateAAD(src, offset, len); }
        @Override protected void engineUpdateAAD(ByteBuffer src) { delegate.updateAAD(src); }
        @Override protected byte[] engineDoFinal(byte[] input, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, off, len);
        }
        @Override protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, off, len, output, outOff);
        }
    }

    private static synchronized Certificate[] certificateChain(KeyGenParameterSpec spec, KeyPair pair) throws Exception {
        Date notBefore = new Date(System.currentTimeMillis() - 60_000L);
        Date notAfter = new Date(System.currentTimeMillis() + 3650L * 24 * 3600 * 1000);
        X500Principal subject = new X500Principal("CN=Android Keystore Key");
        byte[] challenge = spec.getAttestationChallenge();
        if (challenge == null) {
            // A decrypt-only RSA key still gets a certificate, signed with its own private key.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                subject, BigInteger.ONE, notBefore, notAfter, subject, pair.getPublic());
            return new Certificate[] { sign(builder, pair.getPrivate()) };
        }
        if (attestationRoot == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            attestationRoot = generator.generateKeyPair();
            X500Principal root = new X500Principal("CN=Stand-in Key Attestation Root");
            JcaX509v3CertificateBuilder rootBuilder = new JcaX509v3CertificateBuilder(
                root, BigInteger.ONE, notBefore, notAfter, root, attestationRoot.getPublic());
            rootBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            attestationRootCertificate = sign(rootBuilder, attestationRoot.getPrivate());
        }
        JcaX509v3CertificateBuilder leaf = new JcaX509v3CertificateBuilder(
            attestationRootCertificate.getSubjectX500Principal(), BigInteger.valueOf(System.nanoTime()),
            notBefore, notAfter, subject, pair.getPublic());
        leaf.addExtension(KEY_ATTESTATION, false, new DEROctetString(challenge));
        return new Certificate[] { sign(leaf, attestationRoot.getPrivate()), attestationRootCertificate };
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        String algorithm = key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(key)));
    }
}
