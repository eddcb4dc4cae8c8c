/*
 * Exposes to the Capacitor web layer one Android Keystore EC key pair whose private key signs
 * challenge payloads only after a strong biometric check. getCapability reports whether strong
 * biometrics can be used. getOrCreateKey returns the Base64 public key, creating the pair under
 * the fixed alias on first use. sign loads that private key, prepares a SHA256withECDSA Signature
 * and hands it to a biometric prompt on the main thread; the prompt's callback resolves the call
 * with the Base64 signature. All methods share the one alias, so sign needs a prior
 * getOrCreateKey, and deleteKey makes later signing fail with key_missing.
 */
package com.dallevik.hris.employee;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Optional;
import java.util.concurrent.Executor;

@CapacitorPlugin(name = "AttendanceDevice")
public class AttendanceDevicePlugin extends Plugin {
  private static final String KEYSTORE = "AndroidKeyStore";
  /**
   * Every method finds the key by this alias, so changing it leaves an existing key unused and
   * creates a new pair on the next getOrCreateKey.
   */
  private static final String KEY_ALIAS = "dallevik_mobile_attendance_v1";

  @PluginMethod
  public void getCapability(PluginCall call) {
    BiometricManager manager = BiometricManager.from(getContext());
    // Same authenticator class that authenticateAndSign allows, so "available" predicts whether
    // the signing prompt can run.
    int code = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    JSObject result = new JSObject();
    result.put("available", code == BiometricManager.BIOMETRIC_SUCCESS);
    // Android constants become stable strings so the web layer needs no numeric codes.
    result.put("code", capabilityCode(code));
    call.resolve(result);
  }

  @PluginMethod
  public void getOrCreateKey(PluginCall call) {
    try {
      KeyPair pair = getOrCreateKeyPair();
      JSObject result = new JSObject();
      // An existing alias is reused, so repeated calls return the same public key; NO_WRAP keeps
      // the Base64 on one line.
      result.put("publicKey", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Unable to create the protected attendance key.", "key_creation_failed", error);
    }
  }

  @PluginMethod
  public void sign(PluginCall call) {
    String payload = call.getString("payload");
    // Empty or absent payloads are rejected before the keystore is touched.
    if (payload == null || payload.isEmpty()) {
      call.reject("A challenge payload is required.", "invalid_payload");
      return;
    }

    try {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
      keyStore.load(null);
      // Returns null when the alias is absent; unlike getOrCreateKey, sign never creates a key.
      PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
      if (privateKey == null) {
        call.reject("This phone no longer has its registered attendance key.", "key_missing");
        return;
      }

      Signature signature = Signature.getInstance("SHA256withECDSA");
      // The key needs user authentication, so this only prepares the operation; sign() works only
      // on the Signature the prompt hands back. A key invalidated by new biometric enrollment
      // throws here, caught below.
      signature.initSign(privateKey);
      // BiometricPrompt must be shown from the main thread; the call is resolved later from its
      // callbacks, not from this method.
      getBridge().executeOnMainThread(() -> authenticateAndSign(call, payload, signature));
    } catch (KeyPermanentlyInvalidatedException error) {
      call.reject("Biometric enrollment changed. Ask HR to revoke this phone, then register it again.", "biometric_changed", error);
    } catch (Exception error) {
      call.reject("Unable to prepare biometric verification.", "signing_failed", error);
    }
  }

  @PluginMethod
  public void deleteKey(PluginCall call) {
    try {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
      keyStore.load(null);
      // A missing alias still resolves, so deleting twice succeeds.
      if (keyStore.containsAlias(KEY_ALIAS)) {
        keyStore.deleteEntry(KEY_ALIAS);
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Unable to remove the attendance key.", "key_delete_failed", error);
    }
  }

  private KeyPair getOrCreateKeyPair() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
    keyStore.load(null);
    if (keyStore.containsAlias(KEY_ALIAS)) {
      // The public key comes from the entry's certificate; the private key stays a keystore
      // handle.
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
      return new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
    }

    KeyPairGenerator generator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_EC,
      KEYSTORE
    );
    generator.initialize(
      new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
      )
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setUserAuthenticationRequired(true)
        .build()
    );
    return generator.generateKeyPair();
  }

  private void authenticateAndSign(PluginCall call, String payload, Signature signature) {
    AppCompatActivity activity = getActivity();
    // Callbacks run on the main thread, where call is resolved or rejected.
    Executor executor = ContextCompat.getMainExecutor(getContext());
    BiometricPrompt prompt = new BiometricPrompt(
      activity,
      executor,
      new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          super.onAuthenticationSucceeded(result);
          try {
            // Either the CryptoObject or its Signature may be null; both cases reach the rejection
            // below.
            Signature unlocked = Optional.ofNullable(result.getCryptoObject())
              .map(BiometricPrompt.CryptoObject::getSignature)
              .orElse(null);
            if (unlocked == null) {
              call.reject("Biometric verification did not unlock the attendance key.", "biometric_failed");
              return;
            }
            // The payload is signed as UTF-8 bytes, so a verifier must use the same encoding.
            unlocked.update(payload.getBytes(StandardCharsets.UTF_8));
            JSObject signed = new JSObject();
            signed.put("signature", Base64.encodeToString(unlocked.sign(), Base64.NO_WRAP));
            call.resolve(signed);
          } catch (Exception error) {
            call.reject("Unable to sign the attendance request.", "signing_failed", error);
          }
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence message) {
          super.onAuthenticationError(errorCode, message);
          // Only the Cancel button and user dismissal map to "cancelled"; any other error, such as
          // lockout, becomes biometric_failed. A non-matching finger calls neither this nor
          // success, so the call stays pending.
          call.reject(
            message.toString(),
            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED
              ? "cancelled"
              : "biometric_failed"
          );
        }
      }
    );

    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
      .setTitle("Verify attendance")
      .setSubtitle("Use your registered strong biometric")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .setNegativeButtonText("Cancel")
      .build();

    prompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
  }

  private String capabilityCode(int value) {
    return switch (value) {
      case BiometricManager.BIOMETRIC_SUCCESS -> "available";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware";
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware_unavailable";
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled";
      case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security_update_required";
      case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "unsupported";
      case BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "unknown";
      // Codes not listed, including ones from newer library versions, fall back to "unavailable".
      default -> "unavailable";
    };
  }
}
