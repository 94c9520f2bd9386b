// Stand-in for the device keystore (the "AndroidKeyStore" security provider a phone has and Robolectric lacks),
// used in development and tests only. It keeps keys in memory, asks for no user authentication, and offers only
// what app.biometric uses: the KeyStore and an RSA KeyPairGenerator initialised with a KeyGenParameterSpec.
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Key pairs by alias, as the device keeps them. */
    private final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(entries);
            }
        });
    }

    /** Puts a fresh, empty stand-in in place of any installed one. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, KeyPair> entries;
        private String alias;
        private int keySize = 2048;

        Generator(Map<String, KeyPair> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                keySize = spec.getKeySize();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            }
            for (Provider p : Security.getProviders("KeyPairGenerator.RSA")) {
                if (!NAME.equals(p.getName())) {
                    try {
                        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", p);
                        g.initialize(keySize);
                        KeyPair pair = g.generateKeyPair();
                        // The pair comes from an ordinary software RSA provider, so its private
                        // key's getEncoded gives the key bytes; on a device the private key stays
                        // inside the keystore and getEncoded gives null.
                        entries.put(alias, pair);
                        return pair;
                    } catch (GeneralSecurityException e) {
                        // try the next provider
                    }
                }
            }
            throw new IllegalStateException("no RSA key pair generator");
        }
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, KeyPair> entries;

        Store(Map<String, KeyPair> entries) {
            this.entries = entries;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = entries.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // This is null for every alias, whereas the device keystore returns a certificate
            // chain for a generated key pair.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // This is null here, unlike the device keystore, which returns the certificate that
            // carries a generated pair's public key, so the public key cannot be reached through
            // the KeyStore in this stub.
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This is null here, while the device keystore gives the entry's creation date.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // The device keystore imports keys through KeyStore.setEntry with KeyProtection (API
            // 23 on), but this stub refuses every import.
            throw new KeyStoreException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("no certificate entries");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore is not written to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // nothing to load: the entries live in memory
        }
    }
}
