package com.dallevik.hris.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.dallevik.hris.employee.stubs.AndroidKeyStoreStandIn;
import com.dallevik.hris.employee.stubs.BiometricPromptStandIn;
import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;

/** Each job as the web layer runs it: a message to the bridge, the answer read from the WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricPromptStandIn.class)
public class AttendanceDevicePluginTest {
  private WebView webView;

  @Before
  public void startApp() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
    webView = MainActivityTest.start().getBridge().getWebView();
  }

  @Test
  public void getCapability() throws Exception {
    // The shadow decides what BiometricManager answers, which is what the plugin reports as its
    // capability.
    ShadowBiometricManager biometrics = Shadow.extract(
      RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    // The whole JSON text is compared, so the order in which the plugin puts its keys matters as
    // well as their values.
    assertEquals("{\"available\":true,\"code\":\"available\"}", data(call("getCapability", "{}")).toString());
    biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    assertEquals("{\"available\":false,\"code\":\"none_enrolled\"}", data(call("getCapability", "{}")).toString());
  }

  @Test
  public void getOrCreateKeyKeepsOneP256Key() throws Exception {
    String publicKey = publicKey();
    // A 256-bit field, as P-256 has, shows which curve the returned key uses.
    assertEquals(256, ((ECPublicKey) decode(publicKey)).getParams().getCurve().getField().getFieldSize());
    // A second getOrCreateKey must give the same key, so an existing key is reused rather than
    // replaced.
    assertEquals(publicKey, publicKey());
  }

  @Test
  public void deleteKeyTwiceResolvesAndMakesRoomForANewKey() throws Exception {
    String first = publicKey();
    call("deleteKey", "{}");
    // Deleting a key that is already gone must still succeed.
    assertTrue(call("deleteKey", "{}").getBoolean("success"));
    assertNotEquals(first, publicKey());
  }

  @Test
  public void sign() throws Exception {
    PublicKey key = decode(publicKey());
    // The second payload has non-ASCII characters, so the plugin must sign the same UTF-8 bytes
    // the verifier hashes.
    for (String payload : new String[] {"challenge-1", "Fremmøte på Ålesund ✓"}) {
      call("sign", new JSONObject().put("payload", payload).toString());
      BiometricPromptStandIn.pass();
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(key);
      verifier.update(payload.getBytes(StandardCharsets.UTF_8));
      // JCA's SHA256withECDSA verifies DER-encoded signatures, so the plugin must return DER
      // encoded as Base64.
      assertTrue(verifier.verify(Base64.decode(data(settle()).getString("signature"), Base64.DEFAULT)));
    }

    assertEquals("invalid_payload", error(call("sign", "{\"payload\":\"\"}")));
    // The empty payload is rejected before authenticate is reached, since the prompt was cleared
    // by the previous pass.
    assertFalse(BiometricPromptStandIn.isShown());

    call("sign", "{\"payload\":\"challenge-2\"}");
    BiometricPromptStandIn.cancel();
    assertEquals("cancelled", error(settle()));

    call("deleteKey", "{}");
    assertEquals("key_missing", error(call("sign", "{\"payload\":\"challenge-3\"}")));
  }

  private String publicKey() throws Exception {
    return data(call("getOrCreateKey", "{}")).getString("publicKey");
  }

  /**
   * The public key comes back as Base64 of an X.509 SubjectPublicKeyInfo.
   */
  private static PublicKey decode(String publicKey) throws Exception {
    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
  }

  private JSONObject call(String method, String options) throws Exception {
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The method name doubles as callbackId, and pluginId routes the message to the plugin under
    // test.
    bridge.postMessage(new JSONObject().put("callbackId", method).put("pluginId", "AttendanceDevice")
      .put("methodName", method).put("options", new JSONObject(options)).toString());
    return settle();
  }

  /** Runs the plugin thread, then the main thread, and returns the bridge's last answer to the WebView. */
  private JSONObject settle() throws Exception {
    // Plugin calls run on a background looper and post their answer to the main looper, so the
    // main looper is idled again after all the others.
    ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    // The answer is the JSON argument between the first '(' and the last ')', so "f({\"a\":1})"
    // gives {"a":1}; if nothing new was evaluated, the previous answer is read again.
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    // The whole answer becomes the failure message, so an unexpected error code shows up in the
    // test report.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("code");
  }
}
