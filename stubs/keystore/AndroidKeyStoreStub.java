/*
 * Stand-in for the Android Keystore, a device part that Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps software AES keys in memory, with just what MasterKey and Tink call.
 * Tests register it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreStub extends Provider {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Software AES keys in memory");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        public void engineLoad(InputStream stream, char[] password) {
        }

        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws here, where the Android Keystore removes the entry.
         */
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        /**
         * Keeps only the spec; the SecureRandom argument is ignored.
         */
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            // Unlike Android Keystore keys, whose getEncoded gives null, this key exposes its raw
            // bytes, and the spec's purposes and block modes are not enforced.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
