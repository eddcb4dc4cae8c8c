// Stand-in for the phone's key store, the "AndroidKeyStore" JCA provider, which Robolectric lacks: it makes real
// EC key pairs on the curve the app's KeyGenParameterSpec names and keeps them in memory under its alias.
// Only what the plugin calls works; the other members Java makes abstract throw or return nothing.
package com.dallevik.hris.employee.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1", "Stand-in for the phone's key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Only the spec's alias and curve are used, so user-authentication rules in the spec are
        // not enforced and the key signs without a biometric, unlike on a phone.
        generator.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    public void engineLoad(InputStream stream, char[] password) {}
    public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      KeyPair pair = KEYS.get(alias);
      Certificate certificate = new Certificate("X.509") {
        public PublicKey getPublicKey() { return pair.getPublic(); }
        public byte[] getEncoded() { return null; }
        public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
        public String toString() { return alias; }
      };
      // An alias with no key gives a NullPointerException here, unlike KeyStore.getEntry on a
      // phone, which returns null.
      return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate});
    }

    /**
     * This always returns null, unlike the phone's key store, which returns the key's certificate.
     */
    public Certificate engineGetCertificate(String alias) { return null; }
    public Certificate[] engineGetCertificateChain(String alias) { return null; }
    public Date engineGetCreationDate(String alias) { return null; }
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    public void engineSetCertificateEntry(String alias, Certificate cert) {}
    public Enumeration<String> engineAliases() { return null; }
    public int engineSize() { return KEYS.size(); }
    public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    public boolean engineIsCertificateEntry(String alias) { return false; }
    public String engineGetCertificateAlias(Certificate cert) { return null; }
    public void engineStore(OutputStream stream, char[] password) {}
  }
}
